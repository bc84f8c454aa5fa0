/*
 * The backend stand-in's endpoints for the manager's admin jobs: creating and publishing, admin
 * history (see BackendServer). Data: stubs/server/data/admin.json (keys "admin_*" and
 * "admin_tasks"). A quick publish keeps the task in "admin_tasks" and gives each learner it
 * reaches the task where the learning endpoints read the learners' tasks ("learning_tasks", with
 * its exam, survey, notice, course or mobile task in "learning_exams" and the like); the history
 * reads the learners' progress, answers and works back from there.
 */
package backend;

import static backend.BackendServer.detail;
import static backend.BackendServer.error;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class AdminEndpoints {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private AdminEndpoints() {
    }

    static void register(final BackendServer s) {
        // SuperTabHomeFragment: the company's task progress, learner engagement and GEI series;
        // with share=1 a key for the shared web page instead.
        s.on("GET", "v3/statistic/dashboard/", true, call -> {
            if ("1".equals(call.query.get("share"))) {
                String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                JsonObject share = new JsonObject();
                share.addProperty("key", key);
                share.addProperty("company_id", str(call.user, "company_id"));
                s.data().getAsJsonArray("admin_share_keys").add(share);
                JsonObject d = new JsonObject();
                d.addProperty("key", key);
                return detail(d);
            }
            return detail(dashboard(s, call.user));
        });

        // SuperCreateAddMemberPager: the company's learners, searched with s.
        s.on("GET", "v1/user/account/search/", true, call -> {
            String q = call.query.get("s");
            JsonArray all = new JsonArray();
            for (JsonObject m : members(s, str(call.user, "company_id"))) {
                if (isEmpty(q) || contains(m, q, "account_name", "real_name", "phone")) {
                    all.add(m);
                }
            }
            return ok(page(call, all));
        });

        // SuperCreateAddMemberPager: the company's groups with their sizes.
        s.on("GET", "v1/user/groupex/", true, call -> {
            JsonArray all = new JsonArray();
            for (JsonElement e : s.data().getAsJsonArray("admin_groups")) {
                JsonObject g = e.getAsJsonObject();
                if (str(g, "company_id").equals(str(call.user, "company_id"))) {
                    JsonObject row = g.deepCopy();
                    row.addProperty("user_count", g.getAsJsonArray("users").size());
                    all.add(row);
                }
            }
            return ok(page(call, all));
        });

        // The material library: SuperCreateMatrialFragment1 (by product line and category) and
        // SuperCreateHtmlSearchPager (q in the title), newest first.
        s.on("GET", "v1/material/", true, call -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : s.data().getAsJsonArray("admin_materials")) {
                JsonObject m = e.getAsJsonObject();
                if (str(m, "company_id").equals(str(call.user, "company_id"))
                        && matches(m, "product_line", call.query.get("product_line"))
                        && matches(m, "category", call.query.get("category"))
                        && matches(m, "status", call.query.get("status"))
                        && (isEmpty(call.query.get("q")) || contains(m, call.query.get("q"), "title"))) {
                    list.add(m);
                }
            }
            sortByTime(list, "create_time", true);
            return ok(page(call, toArray(list)));
        });

        // A new material (a course chapter, a light app page, a learner's work): title and url.
        s.on("POST", "v1/material/", true, call -> {
            JsonObject body = call.json();
            if (isEmpty(str(body, "title")) || isEmpty(str(body, "url"))) {
                return error(400, "40001", "title and url are required");
            }
            JsonArray materials = s.data().getAsJsonArray("admin_materials");
            JsonObject m = body.deepCopy();
            m.addProperty("id", nextId(materials, "id", 701));
            m.addProperty("status", 0);
            m.addProperty("company_id", str(call.user, "company_id"));
            m.addProperty("creator", str(call.user, "username"));
            m.addProperty("create_time", now());
            materials.add(m);
            return ok(m);
        });

        // Every create screen publishes here.
        s.on("POST", "v3/notification/task/quick-publish/", true, call -> publish(s, call));

        // MPSSuperHistoryFragment: the company's published tasks, by child_content_type if given.
        s.on("GET", "v3/notification/task/", true, call -> {
            String child = call.query.get("child_content_type");
            String contentType = call.query.get("content_type");
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : s.data().getAsJsonArray("admin_tasks")) {
                JsonObject t = e.getAsJsonObject();
                if (str(t, "company_id").equals(str(call.user, "company_id"))
                        && (isEmpty(child) || child.equals(str(t, "child_content_type")))
                        && (isEmpty(contentType) || contentType.equals(str(t, "content_type")))) {
                    list.add(historyRow(s, t));
                }
            }
            String order = call.query.get("order");
            String field = isEmpty(order) ? "start_time" : order.replace("-", "");
            sortByTime(list, field, isEmpty(order) || order.startsWith("-"));
            return ok(page(call, toArray(list)));
        });

        // SuperHistoryTabFragment: the learners of one task in one status.
        s.on("GET", "v3/notification/task/process/detail/new/", true, call -> {
            JsonObject task = ownTask(s, call, call.query.get("task_id"));
            if (task == null) {
                return error(404, "40400", "no such task");
            }
            String status = call.query.get("status");
            JsonArray all = new JsonArray();
            for (JsonObject r : records(s, task)) {
                if (isEmpty(status) || status.equals(str(r, "status"))) {
                    JsonObject row = memberRow(s, str(r, "user"));
                    row.addProperty("status", str(r, "status"));
                    JsonObject extra = new JsonObject();
                    extra.add("score", r.get("score"));
                    extra.addProperty("update_time", str(r, "update_time"));
                    row.add("extra", extra);
                    all.add(row);
                }
            }
            return ok(page(call, all));
        });

        // SuperHistoryTabFragment: the works handed in for a mobile task, or one of them.
        s.on("GET", "v3/notification/task/process/detail/new/mobiletask/", true, call -> {
            JsonObject task = ownTask(s, call, call.query.get("task_id"));
            if (task == null) {
                return error(404, "40400", "no such task");
            }
            String workId = call.query.get("mobile_taskwork_id");
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject w : works(s, task)) {
                if (isEmpty(workId) || workId.equals(str(w, "id"))) {
                    list.add(workRow(s, w));
                }
            }
            sortByTime(list, "create_time", true);
            return ok(page(call, toArray(list)));
        });

        // SuperRecordMobileTaskDetailPager: the manager's review of a work, new or changed.
        s.on("POST", "v1/mobile/mobiletaskworkreview/", true, call -> review(s, call, null));
        s.on("PUT", "v1/mobile/mobiletaskworkreview/(\\d+)/", true,
                call -> review(s, call, call.match.group(1)));

        // SuperHistorySurveyFragment: a survey's answers counted per question.
        s.on("GET", "v3/notification/task/new/(\\d+)/", true, call -> {
            JsonObject task = ownTask(s, call, call.match.group(1));
            if (task == null) {
                return error(404, "40400", "no such task");
            }
            JsonObject results = new JsonObject();
            results.add("id", task.get("id"));
            results.addProperty("name", str(task, "name"));
            results.add("questions", surveyStatistics(s, task));
            JsonObject o = new JsonObject();
            o.addProperty("code", 0);
            o.add("results", results);
            return ok(o);
        });

        // SuperHistorySurveyFragment: every answer to one open question.
        s.on("GET", "v3/notification/task/new/(\\d+)/answers/", true, call -> {
            JsonObject task = ownTask(s, call, call.match.group(1));
            if (task == null) {
                return error(404, "40400", "no such task");
            }
            return ok(page(call, toArray(openAnswers(s, task, call.query.get("question_id")))));
        });
    }

    // ---------------------------------------------------------------- publishing

    private static final String[] TYPES = {"course", "exam", "survey", "notice", "mobiletask", "lightapp"};

    private static BackendServer.Reply publish(BackendServer s, BackendServer.Call call) throws Exception {
        JsonObject body = call.json();
        JsonObject content = body.has("content") && body.get("content").isJsonObject()
                ? body.getAsJsonObject("content") : null;
        String type = content == null ? "" : str(content, "type");
        if (!canPublish(call.user, type)) {
            return error(403, "40300", "no permission to publish");
        }
        String name = str(body, "name").trim();
        if (name.isEmpty()) {
            return error(400, "40001", "name is required");
        }
        Date expired = parse(str(body, "expired_time"));
        if (expired == null) {
            return error(400, "40002", "expired_time must be yyyy-MM-dd HH:mm:ss");
        }
        Date start = isEmpty(str(body, "start_time")) ? new Date() : parse(str(body, "start_time"));
        if (start == null || !start.before(expired) || expired.before(new Date())) {
            return error(400, "40003", "start_time must come before expired_time, which is in the future");
        }
        if (content == null || !Arrays.asList(TYPES).contains(type)) {
            return error(400, "40004", "content.type must be one of course, exam, survey, notice, mobiletask, lightapp");
        }
        String contentError = checkContent(s, call.user, content);
        if (contentError != null) {
            return error(400, "40005", contentError);
        }
        List<JsonObject> recipients = recipients(s, call.user, body);
        if (recipients.isEmpty()) {
            return error(400, "40006", "the task reaches no learner");
        }
        int id = Math.max(nextId(s.data().getAsJsonArray("admin_tasks"), "id", 9001),
                nextId(learning(s, "learning_tasks"), "task", 9001));
        JsonObject task = new JsonObject();
        task.addProperty("id", id);
        task.addProperty("title", name);
        task.addProperty("name", name);
        task.addProperty("content_type", "plan");
        task.addProperty("child_content_type", type);
        task.addProperty("company_id", str(call.user, "company_id"));
        task.addProperty("publisher", str(call.user, "username"));
        task.addProperty("create_time", now());
        task.addProperty("start_time", format(start));
        task.addProperty("expired_time", format(expired));
        task.add("category", category(s, body));
        task.addProperty("send_to_all", body.has("send_to_all") && body.get("send_to_all").getAsBoolean());
        task.add("users", body.has("users") ? body.get("users") : new JsonArray());
        task.add("groups", body.has("groups") ? body.get("groups") : new JsonArray());
        task.add("user_search", body.has("user_search") ? body.get("user_search") : new JsonObject());
        JsonArray to = new JsonArray();
        for (JsonObject m : recipients) {
            to.add(str(m, "account_name"));
        }
        task.add("recipients", to);
        task.add("content", content.deepCopy());
        JsonObject learnerContent = learnerContent(s, call.user, task, to);
        s.data().getAsJsonArray("admin_tasks").add(task);
        addLearnerTasks(s, task, learnerContent);
        return detail(task);
    }

    /** Managers publish every kind; a learner with the mobile task permission, mobile tasks. */
    private static boolean canPublish(JsonObject user, String type) {
        if ("manager".equals(str(user, "role"))) {
            return true;
        }
        for (JsonElement p : array(user, "learner_permissions")) {
            if ("mobiletask".equals(p.getAsString()) && "mobiletask".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** What each kind of content needs, or null when it is complete. */
    private static String checkContent(BackendServer s, JsonObject user, JsonObject content) {
        String type = str(content, "type");
        if ("course".equals(type)) {
            JsonArray sections = array(content, "sections");
            if (sections.size() == 0) {
                return "a course needs sections";
            }
            for (JsonElement e : sections) {
                JsonObject section = e.getAsJsonObject();
                if (isEmpty(str(section, "name")) || isEmpty(str(section, "url"))) {
                    return "every section needs a name and url";
                }
            }
        } else if ("exam".equals(type)) {
            JsonArray questions = array(content, "questions");
            if (questions.size() == 0) {
                return "an exam needs questions";
            }
            if (!content.has("time_limit") || content.get("time_limit").getAsInt() <= 0) {
                return "an exam needs a time_limit";
            }
            for (JsonElement e : questions) {
                JsonObject q = e.getAsJsonObject();
                boolean correct = false;
                for (JsonElement o : array(q, "optiontext")) {
                    JsonObject option = o.getAsJsonObject();
                    if (isEmpty(str(option, "text"))) {
                        return "every option needs a text";
                    }
                    correct |= option.has("is_correct") && option.get("is_correct").getAsBoolean();
                }
                if (isEmpty(str(q, "text")) || !correct) {
                    return "every question needs a text and a correct option";
                }
            }
        } else if ("survey".equals(type)) {
            JsonArray questions = array(content, "questions");
            if (questions.size() == 0) {
                return "a survey needs questions";
            }
            for (JsonElement e : questions) {
                JsonObject q = e.getAsJsonObject();
                int qType = q.has("type") ? q.get("type").getAsInt() : 0;
                if (isEmpty(str(q, "text")) || qType < 1 || qType > 3) {
                    return "every question needs a text and a type 1 to 3";
                }
                if (qType != 3 && array(q, "candidates").size() < 2) {
                    return "a choice question needs two candidates";
                }
            }
        } else if ("notice".equals(type)) {
            if (isEmpty(str(content, "content_txt"))) {
                return "a notice needs content_txt";
            }
        } else if ("mobiletask".equals(type)) {
            if (isEmpty(str(content, "description"))) {
                return "a mobile task needs a description";
            }
        } else if ("lightapp".equals(type)) {
            JsonObject material = find(s.data().getAsJsonArray("admin_materials"), "id", str(content, "material_id"));
            if (material == null || !str(material, "company_id").equals(str(user, "company_id"))) {
                return "material_id names no material";
            }
        }
        return null;
    }

    /** The learners a publish reaches: everybody, or its users, groups and user search. */
    private static List<JsonObject> recipients(BackendServer s, JsonObject user, JsonObject body) {
        List<JsonObject> members = members(s, str(user, "company_id"));
        Set<String> ids = new LinkedHashSet<String>();
        boolean all = body.has("send_to_all") && body.get("send_to_all").getAsBoolean();
        for (JsonElement u : array(body, "users")) {
            ids.add(u.getAsString());
        }
        for (JsonElement g : array(body, "groups")) {
            JsonObject group = find(s.data().getAsJsonArray("admin_groups"), "id", g.getAsString());
            if (group != null && str(group, "company_id").equals(str(user, "company_id"))) {
                for (JsonElement u : group.getAsJsonArray("users")) {
                    ids.add(u.getAsString());
                }
            }
        }
        JsonObject search = body.has("user_search") && body.get("user_search").isJsonObject()
                ? body.getAsJsonObject("user_search") : new JsonObject();
        String q = str(search, "s");
        List<JsonObject> to = new ArrayList<JsonObject>();
        for (JsonObject m : members) {
            if (all || ids.contains(str(m, "user")) || (!q.isEmpty() && contains(m, q, "account_name", "real_name", "phone"))) {
                to.add(m);
            }
        }
        return to;
    }

    private static JsonElement category(BackendServer s, JsonObject body) {
        if (!body.has("category")) {
            return JsonNull.INSTANCE;
        }
        String id = body.get("category").getAsString();
        for (JsonElement e : learning(s, "categories_plan")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "id").equals(id)) {
                return brief(c);
            }
            for (JsonElement child : array(c, "children")) {
                if (str(child.getAsJsonObject(), "id").equals(id)) {
                    return brief(child.getAsJsonObject());
                }
            }
        }
        return JsonNull.INSTANCE;
    }

    private static JsonObject brief(JsonObject category) {
        JsonObject o = new JsonObject();
        o.add("id", category.get("id"));
        o.add("name", category.get("name"));
        return o;
    }

    // ---------------------------------------------------------------- the learners' side

    /**
     * What the learners open for a published task, stored where the learning endpoints read it
     * ("learning_courses", "learning_exams", "learning_surveys", "learning_notices",
     * "learning_mobiletasks"); the content of the task's item. The task keeps the stored id.
     */
    private static JsonObject learnerContent(BackendServer s, JsonObject user, JsonObject task, JsonArray to) {
        JsonObject content = task.getAsJsonObject("content");
        String type = str(content, "type");
        String name = str(task, "name");
        JsonObject item = new JsonObject();
        if ("course".equals(type)) {
            JsonArray courses = learning(s, "learning_courses");
            JsonObject course = new JsonObject();
            int id = nextId(courses, "id", 881);
            course.addProperty("id", id);
            course.addProperty("name", name);
            course.addProperty("description", str(content, "description"));
            course.addProperty("big_cover", str(content, "big_cover"));
            JsonArray sections = new JsonArray();
            int sectionId = id * 10 + 1;
            for (JsonElement e : array(content, "sections")) {
                JsonObject from = e.getAsJsonObject();
                JsonObject section = new JsonObject();
                section.addProperty("id", sectionId++);
                section.add("order", from.get("order"));
                section.addProperty("title", str(from, "name"));
                section.addProperty("description", str(from, "desc"));
                section.addProperty("url", str(from, "url"));
                section.add("media_type", from.get("media_type"));
                sections.add(section);
            }
            course.add("sections", sections);
            courses.add(course);
            JsonObject inner = new JsonObject();
            inner.addProperty("id", id);
            inner.addProperty("title", name);
            inner.addProperty("big_cover", str(content, "big_cover"));
            item.addProperty("id", id);
            item.add("content", inner);
            task.addProperty("learning_content_id", id);
        } else if ("exam".equals(type)) {
            JsonArray exams = learning(s, "learning_exams");
            int id = nextId(exams, "id", 781);
            int questionId = nextQuestionId(exams);
            JsonObject exam = new JsonObject();
            exam.addProperty("id", id);
            exam.addProperty("name", name);
            exam.add("duration", content.get("time_limit"));
            exam.add("passmark", content.get("passmark"));
            exam.addProperty("answers_after_all_attempts", !(content.has("show_answer") && content.get("show_answer").getAsBoolean()));
            JsonArray questions = new JsonArray();
            for (JsonElement e : array(content, "questions")) {
                JsonObject from = e.getAsJsonObject();
                JsonObject q = new JsonObject();
                q.addProperty("id", questionId++);
                q.add("question_type", from.get("question_type"));
                q.addProperty("text", str(from, "text"));
                q.add("score", from.get("score"));
                JsonArray candidates = new JsonArray();
                StringBuilder answer = new StringBuilder();
                JsonArray options = array(from, "optiontext");
                for (int i = 0; i < options.size(); i++) {
                    JsonObject option = options.get(i).getAsJsonObject();
                    candidates.add(str(option, "text"));
                    if (option.has("is_correct") && option.get("is_correct").getAsBoolean()) {
                        answer.append(answer.length() == 0 ? "" : ",").append(i + 1);
                    }
                }
                q.add("candidates", candidates);
                q.addProperty("answer", answer.toString());
                questions.add(q);
            }
            exam.add("questions", questions);
            exams.add(exam);
            int maxTimes = content.has("max_times") ? content.get("max_times").getAsInt() : 1;
            item.addProperty("id", id);
            item.addProperty("name", name);
            item.add("passmark", content.get("passmark"));
            item.addProperty("score", 0);
            item.addProperty("is_passed", false);
            item.add("show_answer", content.get("show_answer"));
            item.addProperty("max_times", maxTimes);
            item.addProperty("left_spent_time", maxTimes);
            item.addProperty("left_allow_error", Math.max(0, maxTimes - 1));
            item.addProperty("status", 0);
            task.addProperty("learning_content_id", id);
        } else if ("survey".equals(type)) {
            JsonArray surveys = learning(s, "learning_surveys");
            int id = nextId(surveys, "id", 791);
            int questionId = nextQuestionId(surveys);
            JsonObject survey = new JsonObject();
            survey.addProperty("id", id);
            survey.addProperty("name", name);
            JsonArray questions = new JsonArray();
            for (JsonElement e : task.getAsJsonObject("content").getAsJsonArray("questions")) {
                JsonObject from = e.getAsJsonObject();
                // The statistics find the learners' answers by this id.
                from.addProperty("question_id", String.valueOf(questionId));
                JsonObject q = new JsonObject();
                q.addProperty("id", questionId++);
                q.add("question_type", from.get("type"));
                q.addProperty("text", str(from, "text"));
                if (from.get("type").getAsInt() != 3) {
                    JsonArray candidates = new JsonArray();
                    for (JsonElement c : array(from, "candidates")) {
                        candidates.add(str(c.getAsJsonObject(), "candidate"));
                    }
                    q.add("candidates", candidates);
                }
                questions.add(q);
            }
            survey.add("questions", questions);
            surveys.add(survey);
            item.addProperty("id", id);
            item.addProperty("name", name);
            task.addProperty("learning_content_id", id);
        } else if ("notice".equals(type)) {
            JsonArray notices = learning(s, "learning_notices");
            int id = nextId(notices, "id", 481);
            JsonObject notice = new JsonObject();
            notice.addProperty("id", id);
            notice.addProperty("name", name);
            notice.addProperty("question_type", 3);
            notice.addProperty("status", 1);
            notice.addProperty("share_able", 0);
            notice.addProperty("content_txt", str(content, "content_txt"));
            notice.add("content_pic", JsonNull.INSTANCE);
            notice.add("content_pdf", JsonNull.INSTANCE);
            notice.add("content_vid", JsonNull.INSTANCE);
            notice.add("praised_by", new JsonArray());
            notices.add(notice);
            item.addProperty("id", id);
            item.addProperty("name", name);
            task.addProperty("learning_content_id", id);
        } else if ("mobiletask".equals(type)) {
            JsonArray mobiletasks = learning(s, "learning_mobiletasks");
            int id = nextId(mobiletasks, "id", 281);
            JsonObject mobiletask = new JsonObject();
            mobiletask.addProperty("id", id);
            mobiletask.addProperty("name", name);
            mobiletask.addProperty("description", str(content, "description"));
            mobiletask.addProperty("creator", str(user, "real_name"));
            mobiletask.addProperty("planner", str(user, "username"));
            mobiletask.addProperty("start_time", iso(str(task, "start_time")));
            mobiletask.add("learners", to.deepCopy());
            mobiletask.addProperty("res_url", str(content, "res_url"));
            mobiletask.addProperty("big_cover", str(content, "big_cover"));
            mobiletask.add("works", new JsonArray());
            mobiletasks.add(mobiletask);
            item.addProperty("id", id);
            item.addProperty("name", name);
            item.addProperty("creator", str(user, "real_name"));
            item.addProperty("description", str(content, "description"));
            task.addProperty("learning_content_id", id);
        } else {
            JsonObject material = find(s.data().getAsJsonArray("admin_materials"), "id", str(content, "material_id"));
            item.add("id", material.get("id"));
            item.addProperty("name", name);
            item.addProperty("url", str(material, "url"));
            item.addProperty("share_able", str(content, "share_able").equals("1"));
        }
        return item;
    }

    /** One entry of "learning_tasks" per learner the task reaches, as the task lists read it. */
    private static void addLearnerTasks(BackendServer s, JsonObject task, JsonObject content) {
        JsonArray tasks = learning(s, "learning_tasks");
        int id = nextId(tasks, "id", 801);
        int itemId = 8011;
        for (JsonElement e : tasks) {
            for (JsonElement i : array(e.getAsJsonObject(), "content")) {
                itemId = Math.max(itemId, i.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        String type = str(task.getAsJsonObject("content"), "type");
        JsonElement category = task.get("category");
        for (JsonElement learner : task.getAsJsonArray("recipients")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", itemId);
            item.addProperty("type", type);
            item.addProperty("status", 0);
            item.addProperty("ratio", 0);
            JsonObject itemContent = content.deepCopy();
            // Each learner's exam, survey and notice answers are kept under a result of their own.
            if ("exam".equals(type)) {
                itemContent.addProperty("exam_result", "r-" + itemId);
            } else if ("survey".equals(type)) {
                itemContent.addProperty("survey_result", "s-" + itemId);
            } else if ("notice".equals(type)) {
                itemContent.addProperty("notice_result", "n-" + itemId);
            }
            item.add("content", itemContent);
            itemId++;
            JsonArray items = new JsonArray();
            items.add(item);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id++);
            entry.addProperty("user", learner.getAsString());
            entry.add("task", task.get("id"));
            entry.addProperty("title", str(task, "name"));
            entry.add("category", category.isJsonObject() ? category.getAsJsonObject().get("id") : JsonNull.INSTANCE);
            entry.addProperty("plan_type", 0);
            entry.addProperty("release_time", iso(str(task, "start_time")));
            entry.addProperty("expired_time", iso(str(task, "expired_time")));
            entry.addProperty("last_update_time", iso(str(task, "create_time")));
            entry.addProperty("status", 0);
            entry.addProperty("order_control", false);
            entry.add("depends", new JsonArray());
            entry.add("content", items);
            tasks.add(entry);
        }
    }

    private static int nextQuestionId(JsonArray papers) {
        int next = 1;
        for (JsonElement e : papers) {
            for (JsonElement q : array(e.getAsJsonObject(), "questions")) {
                next = Math.max(next, q.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        return next;
    }

    /** A list the learning endpoints keep (learning.json), created empty if it is not there. */
    private static JsonArray learning(BackendServer s, String key) {
        JsonElement e = s.data().get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            s.data().add(key, e);
        }
        return e.getAsJsonArray();
    }

    // ---------------------------------------------------------------- history

    /** A published task as the history lists it, with its learners counted by status. */
    private static JsonObject historyRow(BackendServer s, JsonObject task) {
        JsonObject row = task.deepCopy();
        int finished = 0;
        int underway = 0;
        int initial = 0;
        for (JsonObject r : records(s, task)) {
            String st = str(r, "status");
            finished += "finished".equals(st) ? 1 : 0;
            underway += "underway".equals(st) ? 1 : 0;
            initial += "initial".equals(st) ? 1 : 0;
        }
        row.addProperty("finished_num", finished);
        row.addProperty("underway_num", underway);
        row.addProperty("initial_num", initial);
        return row;
    }

    /**
     * Where each learner of a task stands: {user, status (initial, underway, finished or
     * expired), score, update_time}. The records kept for the task ("admin_task_records"), and
     * the learners' own tasks ("learning_tasks": 0 new, 1 under way, 2 graded, 3 finished, 4
     * expired).
     */
    private static List<JsonObject> records(BackendServer s, JsonObject task) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : s.data().getAsJsonArray("admin_task_records")) {
            if (sameId(e.getAsJsonObject().get("task"), task.get("id"))) {
                list.add(e.getAsJsonObject());
            }
        }
        for (JsonElement e : learning(s, "learning_tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (!sameId(t.get("task"), task.get("id"))) {
                continue;
            }
            int status = t.get("status").getAsInt();
            JsonObject r = new JsonObject();
            r.add("user", t.get("user"));
            r.addProperty("status", status == 0 ? "initial" : status == 1 ? "underway" : status == 4 ? "expired" : "finished");
            JsonArray items = array(t, "content");
            JsonObject first = items.size() == 0 ? null : items.get(0).getAsJsonObject().getAsJsonObject("content");
            r.add("score", first != null && first.has("score") && status != 0 ? first.get("score") : JsonNull.INSTANCE);
            r.addProperty("update_time", str(t, "last_update_time").replace('T', ' '));
            list.add(r);
        }
        return list;
    }

    private static JsonObject ownTask(BackendServer s, BackendServer.Call call, String id) {
        JsonObject task = id == null ? null : find(s.data().getAsJsonArray("admin_tasks"), "id", id);
        if (task == null || !str(task, "company_id").equals(str(call.user, "company_id"))) {
            return null;
        }
        return task;
    }

    /** The works handed in for a mobile task: kept ones, and the learners' own. */
    private static List<JsonObject> works(BackendServer s, JsonObject task) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : s.data().getAsJsonArray("admin_mobiletask_works")) {
            if (sameId(e.getAsJsonObject().get("task"), task.get("id"))) {
                list.add(e.getAsJsonObject());
            }
        }
        if (task.has("learning_content_id")) {
            JsonObject mobiletask = find(learning(s, "learning_mobiletasks"), "id", str(task, "learning_content_id"));
            for (JsonElement e : array(mobiletask, "works")) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** A mobile task work as the works tab and the review page read it. */
    private static JsonObject workRow(BackendServer s, JsonObject work) {
        JsonObject row = memberRow(s, str(work, "user"));
        JsonObject extra = new JsonObject();
        extra.add("id", work.get("id"));
        extra.addProperty("big_cover", absolute(s, str(work, "big_cover")));
        extra.addProperty("conf_url", absolute(s, str(work, "conf_url")));
        extra.addProperty("create_time", str(work, "create_time").replace('T', ' '));
        extra.add("review_id", work.has("review_id") ? work.get("review_id") : JsonNull.INSTANCE);
        extra.add("scored", work.get("scored"));
        extra.add("comment", work.get("comment"));
        extra.add("is_standout", work.get("is_standout"));
        row.add("extra", extra);
        row.addProperty("create_time", extra.get("create_time").getAsString());
        return row;
    }

    private static BackendServer.Reply review(BackendServer s, BackendServer.Call call, String reviewId) {
        JsonObject body = call.json();
        JsonObject work = null;
        for (JsonElement e : s.data().getAsJsonArray("admin_tasks")) {
            JsonObject task = e.getAsJsonObject();
            if (!str(task, "company_id").equals(str(call.user, "company_id"))) {
                continue;
            }
            for (JsonObject w : works(s, task)) {
                if (reviewId == null ? str(w, "id").equals(str(body, "work")) : reviewId.equals(str(w, "review_id"))) {
                    work = w;
                }
            }
        }
        if (work == null) {
            return reviewId == null ? error(400, "40001", "no such work") : error(404, "40400", "no such review");
        }
        int score;
        try {
            score = Integer.parseInt(str(body, "score"));
        } catch (NumberFormatException e) {
            return error(400, "40002", "score must be a whole number");
        }
        if (score < 0 || score > 5) {
            return error(400, "40002", "score must be 0 to 5");
        }
        if (reviewId == null) {
            int next = 1;
            for (JsonElement e : s.data().getAsJsonArray("admin_tasks")) {
                for (JsonObject w : works(s, e.getAsJsonObject())) {
                    if (w.has("review_id") && !w.get("review_id").isJsonNull()) {
                        next = Math.max(next, w.get("review_id").getAsInt() + 1);
                    }
                }
            }
            work.addProperty("review_id", next);
        }
        work.addProperty("scored", score);
        work.addProperty("is_standout", "1".equals(str(body, "is_standout")) ? 1 : 0);
        work.addProperty("comment", str(body, "comments"));
        work.addProperty("reviewer", str(call.user, "username"));
        JsonObject reply = new JsonObject();
        reply.add("id", work.get("review_id"));
        reply.add("work", work.get("id"));
        reply.add("score", work.get("scored"));
        reply.add("is_standout", work.get("is_standout"));
        reply.add("comments", work.get("comment"));
        return detail(reply);
    }

    /** The answer sheets of a survey: kept ones, and the learners' own: {user, answers}. */
    private static List<JsonObject> sheets(BackendServer s, JsonObject task) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : s.data().getAsJsonArray("admin_survey_answers")) {
            if (sameId(e.getAsJsonObject().get("task"), task.get("id"))) {
                list.add(e.getAsJsonObject());
            }
        }
        JsonElement given = s.data().get("learning_survey_answers");
        for (JsonElement e : learning(s, "learning_tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (!sameId(t.get("task"), task.get("id")) || given == null || !given.isJsonObject()) {
                continue;
            }
            for (JsonElement i : array(t, "content")) {
                JsonElement mine = given.getAsJsonObject().get(str(i.getAsJsonObject().getAsJsonObject("content"), "survey_result"));
                if (mine != null && mine.isJsonObject()) {
                    JsonObject sheet = new JsonObject();
                    sheet.add("user", t.get("user"));
                    sheet.add("answers", mine.getAsJsonObject().get("answers"));
                    list.add(sheet);
                }
            }
        }
        return list;
    }

    /** The rows SuperRecordSurveyListAdapter draws, one per question of the survey. */
    private static JsonArray surveyStatistics(BackendServer s, JsonObject task) {
        List<JsonObject> sheets = sheets(s, task);
        JsonArray rows = new JsonArray();
        for (JsonElement e : array(task.getAsJsonObject("content"), "questions")) {
            JsonObject q = e.getAsJsonObject();
            int type = q.get("type").getAsInt();
            String qid = str(q, "question_id");
            JsonObject row = new JsonObject();
            row.addProperty("question_id", qid);
            row.addProperty("text", str(q, "text"));
            row.addProperty("question_type", type);
            row.add("material", q.has("material") ? q.get("material") : new JsonArray());
            JsonArray candidates = new JsonArray();
            JsonArray candidatesV2 = new JsonArray();
            for (JsonElement c : array(q, "candidates")) {
                candidates.add(str(c.getAsJsonObject(), "candidate"));
                JsonObject v2 = new JsonObject();
                v2.addProperty("candidate", str(c.getAsJsonObject(), "candidate"));
                v2.add("material", new JsonArray());
                candidatesV2.add(v2);
            }
            row.add("candidates", candidates);
            row.add("candidates_v2", candidatesV2);
            if (type == 3) {
                List<JsonObject> answers = openAnswers(s, task, qid);
                JsonArray firstThree = new JsonArray();
                for (int i = 0; i < Math.min(3, answers.size()); i++) {
                    firstThree.add(answers.get(i));
                }
                row.add("answers", firstThree);
                row.addProperty("total", answers.size());
            } else {
                // The count of each option, by its number from 1: {"1": 4, "3": 2}.
                JsonObject counts = new JsonObject();
                int finished = 0;
                for (JsonObject sheet : sheets) {
                    JsonObject a = answerOf(sheet, qid);
                    if (a == null || isEmpty(str(a, "answers"))) {
                        continue;
                    }
                    finished++;
                    for (String choice : str(a, "answers").split(",")) {
                        String k = choice.trim();
                        counts.addProperty(k, counts.has(k) ? counts.get(k).getAsInt() + 1 : 1);
                    }
                }
                row.add("answers", counts);
                row.addProperty("finish_num", finished);
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<JsonObject> openAnswers(BackendServer s, JsonObject task, String questionId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject sheet : sheets(s, task)) {
            JsonObject a = answerOf(sheet, questionId);
            if (a != null && !isEmpty(str(a, "answers"))) {
                JsonObject member = memberRow(s, str(sheet, "user"));
                JsonObject row = new JsonObject();
                row.add("user", member.get("user"));
                row.addProperty("real_name", isEmpty(str(member, "real_name"))
                        ? str(member, "account_name") : str(member, "real_name"));
                row.add("answer", a.get("answers"));
                row.add("medias", a.has("materials") ? a.get("materials") : new JsonArray());
                list.add(row);
            }
        }
        return list;
    }

    private static JsonObject answerOf(JsonObject sheet, String questionId) {
        for (JsonElement e : array(sheet, "answers")) {
            if (str(e.getAsJsonObject(), "question_id").equals(questionId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dashboard

    private static JsonObject dashboard(BackendServer s, JsonObject user) {
        String company = str(user, "company_id");
        Date now = new Date();
        int finished = 0;
        int underway = 0;
        int initial = 0;
        int expired = 0;
        Set<String> engaged = new LinkedHashSet<String>();
        Set<String> active = new LinkedHashSet<String>();
        for (JsonElement e : s.data().getAsJsonArray("admin_tasks")) {
            JsonObject task = e.getAsJsonObject();
            if (!company.equals(str(task, "company_id"))) {
                continue;
            }
            Date end = parse(str(task, "expired_time"));
            for (JsonObject r : records(s, task)) {
                String st = str(r, "status");
                if ("finished".equals(st)) {
                    finished++;
                    engaged.add(str(r, "user"));
                } else if ("expired".equals(st) || (end != null && end.before(now))) {
                    expired++;
                } else if ("underway".equals(st)) {
                    underway++;
                    active.add(str(r, "user"));
                } else {
                    initial++;
                }
            }
        }
        active.removeAll(engaged);
        int learners = members(s, company).size();
        JsonObject progress = new JsonObject();
        progress.addProperty("finished", finished);
        progress.addProperty("underway", underway);
        progress.addProperty("initial", initial);
        progress.addProperty("expired", expired);
        JsonObject engagement = new JsonObject();
        engagement.addProperty("engaged", engaged.size());
        engagement.addProperty("active", active.size());
        engagement.addProperty("inactive", Math.max(0, learners - engaged.size() - active.size()));
        JsonObject d = new JsonObject();
        d.add("progress", progress);
        d.add("engagement", engagement);
        d.add("gei", s.data().getAsJsonArray("admin_gei"));
        return d;
    }

    // ---------------------------------------------------------------- members

    /**
     * The company's learners as the member picker lists them ("user" is their id): the login
     * users without the manager role, and the other members ("admin_members").
     */
    private static List<JsonObject> members(BackendServer s, String company) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        JsonObject orgs = s.data().getAsJsonObject("admin_member_orgs");
        for (JsonElement e : s.data().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (company.equals(str(u, "company_id")) && !"manager".equals(str(u, "role"))) {
                JsonObject m = new JsonObject();
                m.addProperty("user", Integer.parseInt(str(u, "u_id")));
                m.addProperty("account_name", str(u, "username"));
                m.addProperty("real_name", str(u, "real_name"));
                m.addProperty("org_name", str(orgs, str(u, "u_id")));
                m.addProperty("icon", str(u, "icon"));
                m.addProperty("phone", str(u, "phone"));
                list.add(m);
            }
        }
        for (JsonElement e : s.data().getAsJsonArray("admin_members")) {
            JsonObject m = e.getAsJsonObject();
            if (company.equals(str(m, "company_id")) && find(toArray(list), "user", str(m, "user")) == null) {
                JsonObject row = m.deepCopy();
                row.remove("company_id");
                list.add(row);
            }
        }
        return list;
    }

    /** A learner's row by user name (the members' account_name), whatever their company. */
    private static JsonObject memberRow(BackendServer s, String username) {
        Set<String> companies = new LinkedHashSet<String>();
        for (JsonElement e : s.data().getAsJsonArray("users")) {
            companies.add(str(e.getAsJsonObject(), "company_id"));
        }
        for (JsonElement e : s.data().getAsJsonArray("admin_members")) {
            companies.add(str(e.getAsJsonObject(), "company_id"));
        }
        for (String company : companies) {
            JsonObject m = find(toArray(members(s, company)), "account_name", username);
            if (m != null) {
                return m;
            }
        }
        JsonObject unknown = new JsonObject();
        unknown.addProperty("account_name", username);
        return unknown;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * One page of a list (BackendServer.page), whose "next" is the address of the next page, as
     * the lists follow it.
     */
    private static JsonObject page(BackendServer.Call call, JsonArray all) throws Exception {
        JsonObject o = BackendServer.page(call, all);
        if (!o.get("next").isJsonNull()) {
            StringBuilder q = new StringBuilder();
            for (Map.Entry<String, String> e : call.query.entrySet()) {
                if (!"page".equals(e.getKey())) {
                    q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            q.append(q.length() == 0 ? "" : "&").append("page=").append(o.get("next").getAsString());
            o.addProperty("next", "http://" + call.headers.get("host") + call.path + "?" + q);
        }
        return o;
    }

    private static List<JsonObject> sortByTime(List<JsonObject> list, final String field, final boolean newestFirst) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = str(a, field).compareTo(str(b, field));
                return newestFirst ? -c : c;
            }
        });
        return list;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean sameId(JsonElement a, JsonElement b) {
        return a != null && b != null && a.getAsString().equals(b.getAsString());
    }

    /** One more than the largest value of field in the list, and at least first. */
    private static int nextId(JsonArray list, String field, int first) {
        int next = first;
        for (JsonElement e : list) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull()) {
                next = Math.max(next, v.getAsInt() + 1);
            }
        }
        return next;
    }

    /** A stored file's address: as it is, or below the stand-in's v1 address. */
    private static String absolute(BackendServer s, String url) {
        if (isEmpty(url) || "null".equals(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return "null".equals(url) ? "" : url;
        }
        return s.host("v1") + url;
    }

    /** A time as the learning data keeps it: yyyy-MM-ddTHH:mm:ss. */
    private static String iso(String time) {
        return time.replace(' ', 'T');
    }

    private static boolean matches(JsonObject o, String field, String wanted) {
        return isEmpty(wanted) || wanted.equals(str(o, field));
    }

    private static boolean contains(JsonObject o, String q, String... fields) {
        String needle = q.toLowerCase(Locale.ROOT);
        for (String f : fields) {
            if (str(o, f).toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String v) {
        return v == null || v.trim().isEmpty();
    }

    private static Date parse(String time) {
        if (isEmpty(time)) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT, Locale.ROOT);
        f.setLenient(false);
        try {
            return f.parse(time.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.ROOT).format(date);
    }

    private static String now() {
        return format(new Date());
    }

    private static String str(JsonObject o, String name) {
        return Endpoints.str(o, name);
    }
}
