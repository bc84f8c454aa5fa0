/*
 * The backend stand-in's endpoints for the learning jobs: tasks, courses, notices, PDF documents, exams and surveys, history, mobile tasks (see BackendServer).
 *
 * Data (learning.json): "learning_tasks" holds every learner's tasks (one entry per user and task,
 * "user" naming the learner, "content" its items, each item with its own user-task id, type,
 * status and ratio); "categories_plan" the plan categories (served by the shared category route);
 * "learning_courses", "learning_livecourses", "learning_notices" (+ "_comments", "_answers"),
 * "learning_exams" (+ "learning_exam_answers" by exam_result), "learning_surveys"
 * (+ "learning_survey_answers" by survey_result), "learning_applysystems",
 * "learning_mobiletasks" (with their works), "learning_documents" (split PDFs: manlist and gkp)
 * and "learning_files" (the files they name).
 *
 * Status of a task or item: 0 new, 1 under way, 2 graded, 3 finished, 4 expired. A task is
 * finished once all its items reach ratio 100.
 */
package backend;

import static backend.BackendServer.error;
import static backend.BackendServer.ok;
import static backend.Endpoints.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class LearningEndpoints {

    private LearningEndpoints() {
    }

    static void register(final BackendServer s) {
        registerTasks(s);
        registerCourses(s);
        registerNotices(s);
        registerDocuments(s);
        registerExams(s);
        registerSurveys(s);
        registerApply(s);
        registerMobileTasks(s);
    }

    // ------------------------------------------------------------------ tasks and progress

    private static void registerTasks(final BackendServer s) {
        // MPSTaskFragment (ongoing tasks: by category, or by content for the MIDH tiles) and
        // MPSHistoryFragment (status=2: finished or expired tasks, keyword search, newest first).
        s.on("GET", "v2/notification/learner/usertask/ongoing-plan/", true, call -> {
            boolean history = "2".equals(call.query.get("status"));
            String content = call.query.get("content");
            Set<String> categories = categoryAndChildren(s, call.query.get("cat_id"));
            String keyword = call.query.get("keyword");
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonObject task : tasksOf(s, call)) {
                int status = task.get("status").getAsInt();
                boolean done = status == 3 || status == 4;
                if (done != history) {
                    continue;
                }
                if (categories != null && !categories.contains(str(task, "category"))) {
                    continue;
                }
                if (!isEmpty(content) && !hasContent(task, content)) {
                    continue;
                }
                if (!isEmpty(keyword) && !str(task, "title").toLowerCase(Locale.ROOT)
                        .contains(keyword.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                found.add(task);
            }
            String order = call.query.get("order");
            if (order != null && order.endsWith("last_update_time")) {
                final boolean desc = order.startsWith("-");
                Collections.sort(found, (a, b) -> desc
                        ? str(b, "last_update_time").compareTo(str(a, "last_update_time"))
                        : str(a, "last_update_time").compareTo(str(b, "last_update_time")));
            }
            JsonArray all = new JsonArray();
            for (JsonObject task : found) {
                all.add(taskView(task));
            }
            return ok(pageWithNext(s, call, all));
        });
        // One task, re-read before it is opened and after one of its items changed.
        s.on("GET", "v2/notification/learner/usertask/ongoing-plan/(\\d+)/", true, call -> {
            JsonObject task = taskOf(s, call, call.match.group(1));
            if (task == null) {
                return error(404, "40400", "task not found");
            }
            return ok(taskView(task));
        });
        // The progress (0..100) a content screen reports for one item of a task; it never goes
        // down. NetStateService sends the ones that could not be sent before.
        s.on("PUT", "v1/notification/user-task/(\\d+)/", true, call -> {
            int ratio;
            try {
                ratio = Integer.parseInt(call.param("ratio").trim());
            } catch (RuntimeException e) {
                return error(400, "40001", "ratio must be a number from 0 to 100");
            }
            if (ratio < 0 || ratio > 100) {
                return error(400, "40001", "ratio must be a number from 0 to 100");
            }
            JsonObject[] found = itemOf(s, call, call.match.group(1));
            if (found == null) {
                return error(404, "40400", "user task not found");
            }
            setRatio(found[0], found[1], ratio);
            JsonObject reply = new JsonObject();
            reply.add("id", found[1].get("id"));
            reply.add("ratio", found[1].get("ratio"));
            reply.add("status", found[1].get("status"));
            return ok(reply);
        });
    }

    private static List<JsonObject> tasksOf(BackendServer s, BackendServer.Call call) {
        List<JsonObject> tasks = new ArrayList<JsonObject>();
        String user = str(call.user, "username");
        for (JsonElement e : s.data().getAsJsonArray("learning_tasks")) {
            if (user.equals(str(e.getAsJsonObject(), "user"))) {
                tasks.add(e.getAsJsonObject());
            }
        }
        return tasks;
    }

    private static JsonObject taskOf(BackendServer s, BackendServer.Call call, String id) {
        for (JsonObject task : tasksOf(s, call)) {
            if (str(task, "id").equals(id)) {
                return task;
            }
        }
        return null;
    }

    /** The caller's item with this user-task id and its task: {task, item}, or null. */
    private static JsonObject[] itemOf(BackendServer s, BackendServer.Call call, String itemId) {
        for (JsonObject task : tasksOf(s, call)) {
            for (JsonElement e : task.getAsJsonArray("content")) {
                if (str(e.getAsJsonObject(), "id").equals(itemId)) {
                    return new JsonObject[] {task, e.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    /** The caller's item of this type whose content has the given field value: {task, item}. */
    private static JsonObject[] itemByContent(BackendServer s, BackendServer.Call call, String type,
            String field, String value) {
        if (isEmpty(value)) {
            return null;
        }
        for (JsonObject task : tasksOf(s, call)) {
            for (JsonElement e : task.getAsJsonArray("content")) {
                JsonObject item = e.getAsJsonObject();
                if (type.equals(str(item, "type"))
                        && value.equals(str(item.getAsJsonObject("content"), field))) {
                    return new JsonObject[] {task, item};
                }
            }
        }
        return null;
    }

    private static void setRatio(JsonObject task, JsonObject item, int ratio) {
        int now = Math.max(ratio, item.get("ratio").getAsInt());
        item.addProperty("ratio", now);
        if (now >= 100) {
            item.addProperty("status", 3);
        } else if (item.get("status").getAsInt() == 0) {
            item.addProperty("status", 1);
        }
        boolean allDone = true;
        for (JsonElement e : task.getAsJsonArray("content")) {
            allDone &= e.getAsJsonObject().get("ratio").getAsInt() >= 100;
        }
        if (allDone) {
            task.addProperty("status", 3);
        }
        task.addProperty("last_update_time", now());
    }

    /** A task as the lists read it: without its owner, with its mean ratio. */
    private static JsonObject taskView(JsonObject task) {
        JsonObject view = task.deepCopy();
        view.remove("user");
        JsonArray items = task.getAsJsonArray("content");
        int sum = 0;
        for (JsonElement e : items) {
            sum += e.getAsJsonObject().get("ratio").getAsInt();
        }
        view.addProperty("ratio", items.size() == 0 ? 0 : Math.round((float) sum / items.size()));
        return view;
    }

    /** Whether a task holds an item of the MIDH tile's content kind. */
    private static boolean hasContent(JsonObject task, String content) {
        List<String> types;
        if ("course".equals(content)) {
            types = Arrays.asList("course", "livecourse");
        } else if ("newexam".equals(content)) {
            types = Arrays.asList("exam", "survey");
        } else {
            types = Collections.singletonList(content);
        }
        for (JsonElement e : task.getAsJsonArray("content")) {
            if (types.contains(str(e.getAsJsonObject(), "type"))) {
                return true;
            }
        }
        return false;
    }

    /** The plan category and its sub-categories, or null for none (all tasks). */
    private static Set<String> categoryAndChildren(BackendServer s, String catId) {
        if (isEmpty(catId)) {
            return null;
        }
        Set<String> ids = new TreeSet<String>();
        ids.add(catId);
        for (JsonElement e : s.data().getAsJsonArray("categories_plan")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "id").equals(catId) && c.get("children") != null && c.get("children").isJsonArray()) {
                for (JsonElement child : c.getAsJsonArray("children")) {
                    ids.add(str(child.getAsJsonObject(), "id"));
                }
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ courses

    private static void registerCourses(final BackendServer s) {
        // OutlineInfoListener: a course with its chapters. The course catalog is one: a course
        // that is not a learning course is looked up among the other stored courses
        // ("sb_courses"), answered in the same form.
        s.on("GET", "v2/course/(\\d+)/", true, call -> {
            int id = Integer.parseInt(call.match.group(1));
            JsonObject course = byId(s.data().getAsJsonArray("learning_courses"), id);
            if (course == null && s.data().get("sb_courses") != null) {
                course = byId(s.data().getAsJsonArray("sb_courses"), id);
            }
            if (course == null) {
                return error(404, "40400", "course not found");
            }
            JsonObject reply = new JsonObject();
            for (String k : new String[] {"id", "name", "description", "big_cover"}) {
                reply.add(k, course.get(k));
            }
            JsonArray sections = new JsonArray();
            for (JsonElement e : course.getAsJsonArray("sections")) {
                JsonObject sec = e.getAsJsonObject();
                JsonObject row = new JsonObject();
                for (String k : new String[] {"id", "order", "title", "description"}) {
                    row.add(k, sec.get(k));
                }
                sections.add(row);
            }
            reply.add("sections", sections);
            return ok(reply);
        });
        // CoursVideoPager: the live course.
        s.on("GET", "v1/course/livecourse/(\\d+)/", true, call -> {
            JsonObject live = byId(s.data().getAsJsonArray("learning_livecourses"),
                    Integer.parseInt(call.match.group(1)));
            return live == null ? error(404, "40400", "live course not found") : ok(live);
        });
    }

    // ------------------------------------------------------------------ notices

    private static void registerNotices(final BackendServer s) {
        // TaskItemClickListener / HistoryItemClickListener: one notice, with the caller's praise.
        s.on("GET", "v1/survey/notice/(\\d+)/", true, call -> {
            JsonObject notice = byId(s.data().getAsJsonArray("learning_notices"),
                    Integer.parseInt(call.match.group(1)));
            if (notice == null) {
                return error(404, "40400", "notice not found");
            }
            return ok(noticeView(s, call, notice));
        });
        // ActionNoticePager: praise (1) or take the praise back (0).
        s.on("PUT", "v1/survey/notice/praise/(\\d+)/", true, call -> {
            JsonObject notice = byId(s.data().getAsJsonArray("learning_notices"),
                    Integer.parseInt(call.match.group(1)));
            if (notice == null) {
                return error(404, "40400", "notice not found");
            }
            String praise = call.param("praise");
            if (!"0".equals(praise) && !"1".equals(praise)) {
                return error(400, "40001", "praise must be 0 or 1");
            }
            JsonArray by = notice.getAsJsonArray("praised_by");
            JsonElement me = new JsonPrimitive(str(call.user, "username"));
            by.remove(me);
            if ("1".equals(praise)) {
                by.add(me);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 0);
            reply.addProperty("praise_number", by.size());
            return ok(reply);
        });
        // ActionNoticePager (count) and ActionNoticeCommentPager (list): a notice's comments in
        // one task, newest first.
        s.on("GET", "v1/survey/notice/comment/", true, call -> {
            String notice = call.query.get("notice");
            String task = call.query.get("task");
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonElement e : s.data().getAsJsonArray("learning_notice_comments")) {
                JsonObject c = e.getAsJsonObject();
                if (str(c, "notice").equals(notice) && (isEmpty(task) || str(c, "task").equals(task))) {
                    found.add(c);
                }
            }
            Collections.sort(found, (a, b) -> str(b, "create_time").compareTo(str(a, "create_time")));
            JsonArray all = new JsonArray();
            for (JsonObject c : found) {
                all.add(commentView(s, c));
            }
            return ok(pageWithNext(s, call, all));
        });
        s.on("POST", "v1/survey/notice/comment/", true, call -> {
            JsonObject body = call.json();
            String comment = str(body, "comment").trim();
            if (comment.isEmpty()) {
                return error(400, "40001", "comment is required");
            }
            JsonObject notice = byId(s.data().getAsJsonArray("learning_notices"), intOf(str(body, "notice")));
            if (notice == null) {
                return error(404, "40400", "notice not found");
            }
            JsonArray comments = s.data().getAsJsonArray("learning_notice_comments");
            JsonObject c = new JsonObject();
            c.addProperty("id", nextId(comments, 4801));
            c.add("notice", notice.get("id"));
            c.addProperty("task", isEmpty(call.query.get("task")) ? str(body, "task") : call.query.get("task"));
            c.addProperty("user", str(call.user, "username"));
            c.addProperty("comment", comment);
            c.addProperty("create_time", now());
            comments.add(c);
            return ok(commentView(s, c));
        });
        // NoticeSurveyActivity: the answers to a notice's questions; the notice item is then done.
        s.on("POST", "v1/survey/notice/answers/", true, call -> {
            JsonObject body = call.json();
            JsonObject notice = byId(s.data().getAsJsonArray("learning_notices"), intOf(str(body, "notice")));
            if (notice == null) {
                return error(404, "40400", "notice not found");
            }
            JsonArray questions = notice.getAsJsonArray("questions");
            JsonElement answers = body.get("answers");
            if (questions == null || answers == null || !answers.isJsonArray()
                    || answers.getAsJsonArray().size() != questions.size()) {
                return error(400, "40001", "every question needs an answer");
            }
            JsonObject stored = new JsonObject();
            stored.add("notice", notice.get("id"));
            stored.addProperty("task", call.query.get("task"));
            stored.addProperty("user", str(call.user, "username"));
            stored.add("answers", answers);
            s.data().getAsJsonArray("learning_notice_answers").add(stored);
            JsonObject[] item = itemByContent(s, call, "notice", "notice_result", str(body, "notice_result"));
            if (item != null) {
                setRatio(item[0], item[1], 100);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 0);
            return ok(reply);
        });
    }

    private static JsonObject noticeView(BackendServer s, BackendServer.Call call, JsonObject notice) {
        JsonObject view = notice.deepCopy();
        JsonArray by = (JsonArray) view.remove("praised_by");
        JsonObject praise = new JsonObject();
        praise.add("id", notice.get("id"));
        praise.addProperty("praise", by.contains(new JsonPrimitive(str(call.user, "username"))));
        praise.addProperty("praise_number", by.size());
        view.add("praise", praise);
        view.addProperty("content_pdf", absolute(s, view.get("content_pdf")));
        view.addProperty("content_vid", absolute(s, view.get("content_vid")));
        view.addProperty("content_pic", absolute(s, view.get("content_pic")));
        return view;
    }

    private static JsonObject commentView(BackendServer s, JsonObject c) {
        JsonObject view = c.deepCopy();
        view.remove("user");
        view.add("user_info", userInfo(s, str(c, "user")));
        return view;
    }

    // ------------------------------------------------------------------ documents

    private static void registerDocuments(final BackendServer s) {
        // A split PDF's manlist (its segments) and gkp (its page pictures), beside the document.
        s.on("GET", "v1/learning/docs/([\\w-]+)\\.(manlist|gkp)", false, call -> {
            JsonObject doc = s.data().getAsJsonObject("learning_documents").getAsJsonObject(call.match.group(1));
            JsonObject part = doc == null ? null : doc.getAsJsonObject(call.match.group(2));
            if (part == null) {
                return error(404, "40400", "no such document");
            }
            JsonObject reply = part.deepCopy();
            reply.addProperty("pre", absolute(s, part.get("pre")));
            if ("gkp".equals(call.match.group(2))) {
                JsonObject gkp = new JsonObject();
                gkp.add("gkp", reply);
                return ok(gkp);
            }
            return ok(reply);
        });
        // The files they name (and the confs of mobile task works).
        s.on("GET", "v1/learning/files/(.+)", false, call -> {
            JsonObject file = s.data().getAsJsonObject("learning_files").getAsJsonObject(call.match.group(1));
            if (file == null) {
                return error(404, "40400", "no such file");
            }
            byte[] bytes = file.has("base64") ? Base64.getDecoder().decode(str(file, "base64"))
                    : str(file, "text").getBytes(StandardCharsets.ISO_8859_1);
            return new BackendServer.Reply(200, bytes, str(file, "type"));
        });
    }

    // ------------------------------------------------------------------ exams

    private static void registerExams(final BackendServer s) {
        // MPSExamAndSurveyPager taking an exam: the questions without their answers.
        s.on("GET", "v1/quiz/learner/exam/(\\d+)/", true, call -> {
            JsonObject exam = byId(s.data().getAsJsonArray("learning_exams"), Integer.parseInt(call.match.group(1)));
            JsonObject[] item = itemByContent(s, call, "exam", "exam_result", call.query.get("exam_result"));
            if (exam == null || item == null || !str(item[1].getAsJsonObject("content"), "id").equals(str(exam, "id"))) {
                return error(404, "40610", "exam not found");
            }
            JsonObject reply = examHead(exam);
            JsonArray questions = new JsonArray();
            for (JsonElement e : exam.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject().deepCopy();
                q.remove("answer");
                absoluteMaterials(s, q);
                questions.add(q);
            }
            reply.add("questions", questions);
            return ok(reply);
        });
        // The learner's answer sheet (answer review): refusals come as a code in the body.
        s.on("GET", "v1/quiz/learner/exam/answer/(\\d+)/", true, call -> {
            JsonObject exam = byId(s.data().getAsJsonArray("learning_exams"), Integer.parseInt(call.match.group(1)));
            String resultId = call.query.get("exam_result");
            JsonObject[] item = itemByContent(s, call, "exam", "exam_result", resultId);
            if (exam == null || item == null) {
                return ok(codeReply(40610, "exam not found"));
            }
            JsonObject sheet = s.data().getAsJsonObject("learning_exam_answers").getAsJsonObject(resultId);
            if (sheet == null) {
                return ok(codeReply(40618, "the exam has not been handed in"));
            }
            JsonObject content = item[1].getAsJsonObject("content");
            if (exam.get("answers_after_all_attempts").getAsBoolean()
                    && content.get("left_spent_time").getAsInt() > 0 && !content.get("is_passed").getAsBoolean()) {
                return ok(codeReply(40607, "answers are shown after the last attempt"));
            }
            boolean showAnswer = content.get("show_answer").getAsBoolean();
            JsonObject reply = examHead(exam);
            reply.add("score", sheet.get("score"));
            JsonArray questions = new JsonArray();
            for (JsonElement e : exam.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject().deepCopy();
                String mine = answerOf(sheet.getAsJsonArray("answers"), str(q, "id"));
                q.addProperty("my_answer", mine);
                q.addProperty("my_score", sameOptions(mine, str(q, "answer")) ? q.get("score").getAsInt() : 0);
                if (!showAnswer) {
                    q.remove("answer");
                }
                absoluteMaterials(s, q);
                questions.add(q);
            }
            reply.add("questions", questions);
            return ok(reply);
        });
        // Handing in: graded at once (all questions are choices); a pass, or the last attempt,
        // finishes the item.
        s.on("POST", "v1/quiz/v2/learner/exam/answer/", true, call -> {
            JsonObject body = call.json();
            String resultId = str(body, "exam_result");
            JsonObject[] item = itemByContent(s, call, "exam", "exam_result", resultId);
            if (item == null) {
                return error(400, "40610", "unknown exam_result");
            }
            if (body.get("answers") == null || !body.get("answers").isJsonArray()) {
                return error(400, "40616", "answers are required");
            }
            JsonObject content = item[1].getAsJsonObject("content");
            int left = content.get("left_spent_time").getAsInt();
            if (left == 0 || item[1].get("status").getAsInt() == 3) {
                return error(400, "40607", "no attempts left");
            }
            JsonObject exam = byId(s.data().getAsJsonArray("learning_exams"), content.get("id").getAsInt());
            JsonArray answers = body.getAsJsonArray("answers");
            int score = 0;
            for (JsonElement e : exam.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject();
                if (sameOptions(answerOf(answers, str(q, "id")), str(q, "answer"))) {
                    score += q.get("score").getAsInt();
                }
            }
            int passmark = exam.get("passmark").getAsInt();
            boolean passed = score >= passmark;
            if (left != 255) {
                left--;
            }
            content.addProperty("score", Math.max(score, content.get("score").getAsInt()));
            content.addProperty("is_passed", passed || content.get("is_passed").getAsBoolean());
            content.addProperty("left_spent_time", left);
            content.addProperty("status", 2);
            JsonObject sheet = new JsonObject();
            sheet.addProperty("user", str(call.user, "username"));
            sheet.add("exam", exam.get("id"));
            sheet.addProperty("score", score);
            sheet.add("answers", answers);
            s.data().getAsJsonObject("learning_exam_answers").add(resultId, sheet);
            if (passed || left == 0) {
                setRatio(item[0], item[1], 100);
            } else {
                setRatio(item[0], item[1], 50);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 0);
            reply.addProperty("score", score);
            reply.addProperty("passmark", passmark);
            reply.addProperty("is_passed", passed);
            reply.addProperty("status", 2);
            return ok(reply);
        });
    }

    /** A question's materials with their addresses made absolute. */
    private static void absoluteMaterials(BackendServer s, JsonObject question) {
        JsonElement materials = question.get("material");
        if (materials != null && materials.isJsonArray()) {
            for (JsonElement m : materials.getAsJsonArray()) {
                m.getAsJsonObject().addProperty("url", absolute(s, m.getAsJsonObject().get("url")));
            }
        }
    }

    private static JsonObject examHead(JsonObject exam) {
        JsonObject reply = new JsonObject();
        for (String k : new String[] {"id", "name", "duration", "passmark"}) {
            reply.add(k, exam.get(k));
        }
        return reply;
    }

    private static String answerOf(JsonArray answers, String questionId) {
        for (JsonElement e : answers) {
            JsonObject a = e.getAsJsonObject();
            String q = a.has("question") ? str(a, "question") : str(a, "question_id");
            if (q.equals(questionId)) {
                return str(a, "answers");
            }
        }
        return "";
    }

    /** Option numbers from 1 ("1,3") compared as sets. */
    private static boolean sameOptions(String given, String right) {
        return !options(right).isEmpty() && options(given).equals(options(right));
    }

    private static Set<String> options(String text) {
        Set<String> set = new TreeSet<String>();
        for (String part : (text == null ? "" : text).split("[^0-9]+")) {
            if (!part.isEmpty()) {
                set.add(String.valueOf(Integer.parseInt(part)));
            }
        }
        return set;
    }

    private static JsonObject codeReply(int code, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("detail", detail);
        return o;
    }

    // ------------------------------------------------------------------ surveys

    private static void registerSurveys(final BackendServer s) {
        // MPSExamAndSurveyPager: a survey, with the caller's answers once given.
        s.on("GET", "v1/survey/learner/survey/(\\d+)/", true, call -> {
            JsonObject survey = byId(s.data().getAsJsonArray("learning_surveys"), Integer.parseInt(call.match.group(1)));
            String resultId = call.query.get("survey_result");
            if (survey == null || itemByContent(s, call, "survey", "survey_result", resultId) == null) {
                return error(404, "40400", "survey not found");
            }
            JsonObject reply = survey.deepCopy();
            for (JsonElement q : reply.getAsJsonArray("questions")) {
                absoluteMaterials(s, q.getAsJsonObject());
            }
            JsonElement mine = s.data().getAsJsonObject("learning_survey_answers").get(resultId);
            if (mine != null) {
                reply.add("my_answer", mine);
            }
            return ok(reply);
        });
        s.on("POST", "v1/survey/learner/survey/answers/", true, call -> {
            JsonObject body = call.json();
            String resultId = str(body, "survey_result");
            JsonObject[] item = itemByContent(s, call, "survey", "survey_result", resultId);
            if (item == null) {
                return error(400, "40001", "unknown survey_result");
            }
            if (body.get("answers") == null || !body.get("answers").isJsonArray()) {
                return error(400, "40001", "answers are required");
            }
            JsonArray stored = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("answers")) {
                JsonObject a = e.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.addProperty("question_id", str(a, "question"));
                row.addProperty("answers", str(a, "answers"));
                row.add("materials", a.has("materials") ? a.get("materials") : new JsonArray());
                stored.add(row);
            }
            JsonObject mine = new JsonObject();
            mine.add("answers", stored);
            s.data().getAsJsonObject("learning_survey_answers").add(resultId, mine);
            setRatio(item[0], item[1], 100);
            JsonObject reply = new JsonObject();
            reply.addProperty("detail", "Success");
            return ok(reply);
        });
    }

    // ------------------------------------------------------------------ attendance sign-up

    private static void registerApply(final BackendServer s) {
        // TaskAttendPager: the training and whether the caller is signed up.
        s.on("GET", "v1/course/applysystem/(\\d+)/", true, call -> {
            JsonObject apply = byId(s.data().getAsJsonArray("learning_applysystems"), Integer.parseInt(call.match.group(1)));
            return apply == null ? error(404, "40400", "sign-up not found") : ok(applyView(call, apply));
        });
        s.on("POST", "v1/course/applysystem/(\\d+)/apply/", true, call -> {
            JsonObject apply = byId(s.data().getAsJsonArray("learning_applysystems"), Integer.parseInt(call.match.group(1)));
            if (apply == null) {
                return error(404, "40400", "sign-up not found");
            }
            JsonArray applicants = apply.getAsJsonArray("applicants");
            JsonElement me = new JsonPrimitive(str(call.user, "username"));
            if (applicants.contains(me)) {
                return error(400, "40901", "You are signed up already");
            }
            if (str(apply, "apply_end_time").compareTo(now()) < 0) {
                return error(400, "40902", "Sign-up has closed");
            }
            int max = apply.get("max_count").getAsInt();
            if (max > 0 && applicants.size() >= max) {
                return error(400, "40903", "No places left");
            }
            applicants.add(me);
            JsonObject reply = applyView(call, apply);
            reply.addProperty("code", 0);
            return ok(reply);
        });
    }

    private static JsonObject applyView(BackendServer.Call call, JsonObject apply) {
        JsonObject view = apply.deepCopy();
        JsonArray applicants = (JsonArray) view.remove("applicants");
        view.addProperty("apply_count", applicants.size());
        view.addProperty("is_applied", applicants.contains(new JsonPrimitive(str(call.user, "username"))));
        return view;
    }

    // ------------------------------------------------------------------ mobile tasks

    private static void registerMobileTasks(final BackendServer s) {
        // MPSMobileTaskDetailPager: the caller's own work and the others' standout works.
        s.on("GET", "v1/mobile/learner/mobiletask/(\\d+)/", true, call -> {
            JsonObject task = byId(s.data().getAsJsonArray("learning_mobiletasks"), Integer.parseInt(call.match.group(1)));
            if (task == null) {
                return error(404, "40400", "mobile task not found");
            }
            String me = str(call.user, "username");
            JsonObject reply = new JsonObject();
            for (String k : new String[] {"id", "name", "description", "creator"}) {
                reply.add(k, task.get(k));
            }
            reply.addProperty("res_url", absolute(s, task.get("res_url")));
            reply.addProperty("big_cover", absolute(s, task.get("big_cover")));
            JsonArray mine = new JsonArray();
            JsonArray good = new JsonArray();
            for (JsonElement e : task.getAsJsonArray("works")) {
                JsonObject w = e.getAsJsonObject();
                if (me.equals(str(w, "user"))) {
                    mine.add(workView(s, w));
                } else if (w.get("is_standout").getAsInt() == 1) {
                    good.add(workView(s, w));
                }
            }
            reply.add("my_work", mine);
            reply.add("its_works", good);
            return ok(reply);
        });
        // MPSMobileTaskPreviewPager, last step: the uploaded work (a material holding its conf)
        // becomes the caller's work of the mobile task, and the item is done.
        s.on("POST", "v1/mobile/mobiletaskwork/", true, call -> {
            JsonObject body = call.json();
            JsonObject task = byId(s.data().getAsJsonArray("learning_mobiletasks"), intOf(str(body, "mtask")));
            if (task == null) {
                return error(400, "40001", "unknown mobile task");
            }
            JsonObject[] item = itemOf(s, call, str(body, "usertask"));
            if (item == null || !str(item[1].getAsJsonObject("content"), "id").equals(str(task, "id"))) {
                return error(400, "40001", "the mobile task is not one of yours");
            }
            JsonObject material = material(s, str(body, "work_resources"));
            if (material == null) {
                return error(400, "40001", "unknown work_resources");
            }
            JsonArray works = task.getAsJsonArray("works");
            JsonObject w = new JsonObject();
            w.addProperty("id", nextId(works, Integer.parseInt(str(task, "id")) * 10 + 1));
            w.addProperty("user", str(call.user, "username"));
            w.add("conf_url", material.get("url"));
            w.addProperty("big_cover", str(body, "big_cover"));
            w.addProperty("scored", 0);
            w.addProperty("is_standout", 0);
            w.add("comment", JsonNull.INSTANCE);
            w.addProperty("create_time", now());
            works.add(w);
            setRatio(item[0], item[1], 100);
            return ok(workView(s, w));
        });
        // MPSMobileTaskPager: the mobile tasks the caller planned, with their finish rate.
        s.on("GET", "v1/notification/task/", true, call -> {
            if (!"plan".equals(call.query.get("content_type"))
                    || !"mobiletask".equals(call.query.get("child_content_type"))) {
                return error(400, "40001", "only planned mobile tasks are listed here");
            }
            String me = str(call.user, "username");
            JsonArray all = new JsonArray();
            for (JsonElement e : s.data().getAsJsonArray("learning_mobiletasks")) {
                JsonObject t = e.getAsJsonObject();
                if (!me.equals(str(t, "planner"))) {
                    continue;
                }
                Set<String> done = new LinkedHashSet<String>();
                for (JsonElement w : t.getAsJsonArray("works")) {
                    done.add(str(w.getAsJsonObject(), "user"));
                }
                int learners = t.getAsJsonArray("learners").size();
                JsonObject row = new JsonObject();
                row.add("id", t.get("id"));
                row.add("name", t.get("name"));
                row.add("start_time", t.get("start_time"));
                row.addProperty("finish_rate", String.valueOf(learners == 0 ? 0f : (float) done.size() / learners));
                row.add("creater", t.get("creator"));
                all.add(row);
            }
            return ok(pageWithNext(s, call, all));
        });
    }

    private static JsonObject workView(BackendServer s, JsonObject w) {
        JsonObject view = w.deepCopy();
        view.remove("user");
        view.add("user_info", userInfo(s, str(w, "user")));
        view.addProperty("conf_url", absolute(s, w.get("conf_url")));
        view.addProperty("big_cover", absolute(s, w.get("big_cover")));
        JsonObject usertask = new JsonObject();
        usertask.add("last_update_time", w.get("create_time"));
        view.add("usertask", usertask);
        return view;
    }

    /** A material of the material library (where the upload chain posts the work's conf). */
    private static JsonObject material(BackendServer s, String id) {
        JsonElement all = s.data().get("admin_materials");
        if (all == null || !all.isJsonArray() || isEmpty(id)) {
            return null;
        }
        for (JsonElement e : all.getAsJsonArray()) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * One page as the app asks for it (count, page), with "next" as the full address of the
     * following page (the lists request it as it is).
     */
    private static JsonObject pageWithNext(BackendServer s, BackendServer.Call call, JsonArray all) {
        JsonObject page = BackendServer.page(call, all);
        JsonElement next = page.get("next");
        if (next != null && !next.isJsonNull()) {
            StringBuilder url = new StringBuilder();
            url.append(s.host("v1"), 0, s.host("v1").indexOf("/api/")).append(call.path).append('?');
            for (Map.Entry<String, String> q : call.query.entrySet()) {
                if (!"page".equals(q.getKey())) {
                    url.append(enc(q.getKey())).append('=').append(enc(q.getValue())).append('&');
                }
            }
            url.append("page=").append(next.getAsString());
            page.addProperty("next", url.toString());
        }
        return page;
    }

    /** A path under the v1 API made absolute (as the app fetches files); URLs pass as they are. */
    private static String absolute(BackendServer s, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        String v = value.getAsString();
        if (v.isEmpty() || v.startsWith("http://") || v.startsWith("https://")) {
            return v;
        }
        return s.host("v1") + v;
    }

    private static JsonObject userInfo(BackendServer s, String username) {
        JsonObject info = new JsonObject();
        JsonObject user = Endpoints.findUser(s, username, null);
        info.addProperty("account_name", username);
        info.addProperty("real_name", user == null ? username : str(user, "real_name"));
        info.addProperty("icon", user == null ? "" : str(user, "icon"));
        info.addProperty("id", user == null ? "" : str(user, "u_id"));
        return info;
    }

    private static JsonObject byId(JsonArray all, int id) {
        if (all == null) {
            return null;
        }
        for (JsonElement e : all) {
            JsonElement v = e.getAsJsonObject().get("id");
            if (v != null && !v.isJsonNull() && String.valueOf(id).equals(v.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static int nextId(JsonArray all, int first) {
        int max = first - 1;
        for (JsonElement e : all) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    private static int intOf(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String enc(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }
}
