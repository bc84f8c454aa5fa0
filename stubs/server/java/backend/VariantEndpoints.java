/*
 * The backend stand-in's endpoints for the other builds' screens and background handlers (see
 * BackendServer): the Starbucks/QHTF course library (classes, categories, sections, collections
 * and reading records) and the ShunFeng notice and task lists. Data: stubs/server/data/variant.json.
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class VariantEndpoints {

    private VariantEndpoints() {
    }

    static void register(final BackendServer s) {
        registerStarbucks(s);
        registerShunFeng(s);
        // GikooJPushReceiver's login record (GET v1 active-users/login_record/) is the one
        // MidhEndpoints answers for the main screen.
    }

    // ------------------------------------------------------------------ Starbucks / QHTF

    private static void registerStarbucks(final BackendServer s) {
        // SBSearchMainPager: the categories of the course library.
        s.on("GET", "custom/course/starbucks/category/", true, call ->
                ok(pageWithLink(call, s.data().getAsJsonArray("sb_categories"))));

        // SBCourseFragment (newest / most opened), SBCategoryPager (category=), SBSearchMainPager
        // (search=): the classes, 8 a page, "next" the full address of the next page.
        s.on("GET", "custom/course/starbucks/class/", true, call -> {
            String user = Endpoints.str(call.user, "username");
            String category = call.query.get("category");
            String search = call.query.get("search");
            String order = call.query.get("order");
            final String field;
            final boolean descending;
            if (order == null || order.isEmpty()) {
                field = "create_time";
                descending = true;
            } else {
                descending = order.startsWith("-");
                field = descending ? order.substring(1) : order;
                if (!field.equals("create_time") && !field.equals("click_num")) {
                    return error(400, "40000", "unknown order: " + order);
                }
            }
            Integer categoryId = null;
            if (category != null && !category.isEmpty()) {
                try {
                    categoryId = Integer.valueOf(category);
                } catch (NumberFormatException e) {
                    return error(400, "40000", "category must be a number: " + category);
                }
            }
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonElement e : s.data().getAsJsonArray("sb_courses")) {
                JsonObject c = e.getAsJsonObject();
                if (categoryId != null && c.get("category").getAsInt() != categoryId) {
                    continue;
                }
                if (search != null && !search.isEmpty()
                        && !Endpoints.str(c, "name").toLowerCase().contains(search.toLowerCase())) {
                    continue;
                }
                found.add(c);
            }
            Comparator<JsonObject> cmp = field.equals("click_num")
                    ? Comparator.comparingInt(c -> c.get("click_num").getAsInt())
                    : Comparator.comparing(c -> Endpoints.str(c, "create_time"));
            found.sort(descending ? cmp.reversed() : cmp);
            JsonArray rows = new JsonArray();
            for (JsonObject c : found) {
                rows.add(classRow(s, c, user));
            }
            return ok(pageWithLink(call, rows));
        });

        // SBCourseCatalogFragment: a class with its sections and the user's ratio in each; each
        // opening counts as a click.
        s.on("GET", "custom/course/starbucks/class/(\\d+)/", true, call -> {
            JsonObject course = course(s, Integer.parseInt(call.match.group(1)));
            if (course == null) {
                return error(404, "40400", "class not found");
            }
            String user = Endpoints.str(call.user, "username");
            synchronized (course) {
                course.addProperty("click_num", course.get("click_num").getAsInt() + 1);
            }
            JsonObject reply = classRow(s, course, user);
            JsonArray sections = new JsonArray();
            for (JsonElement e : course.getAsJsonArray("sections")) {
                JsonObject sec = e.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.add("id", sec.get("id"));
                row.add("order", sec.get("order"));
                row.add("title", sec.get("title"));
                row.add("description", sec.get("description"));
                if (sec.has("pages")) {
                    row.addProperty("total_page", sec.getAsJsonArray("pages").size());
                    row.addProperty("conf_url", "http://" + call.headers.get("host")
                            + "/api/custom/course/starbucks/section/" + sec.get("id").getAsInt() + "/conf/");
                } else {
                    row.add("url", sec.get("url"));
                }
                row.addProperty("ratio", ratioOf(s, user, sec.get("id").getAsInt()));
                sections.add(row);
            }
            reply.add("sections", sections);
            return ok(reply);
        });

        // A section's pages as MPSMobileTaskPreviewPager's page reads them ({"result": [...]}).
        s.on("GET", "custom/course/starbucks/section/(\\d+)/conf/", false, call -> {
            int id = Integer.parseInt(call.match.group(1));
            for (JsonElement c : s.data().getAsJsonArray("sb_courses")) {
                for (JsonElement e : c.getAsJsonObject().getAsJsonArray("sections")) {
                    JsonObject sec = e.getAsJsonObject();
                    if (sec.get("id").getAsInt() == id && sec.has("pages")) {
                        JsonObject conf = new JsonObject();
                        conf.add("result", sec.getAsJsonArray("pages").deepCopy());
                        return ok(conf);
                    }
                }
            }
            return error(404, "40400", "section not found");
        });

        // SBCourseSummaryFragment reads the class as a course (v2 course/<id>/): LearningEndpoints
        // answers it, looking the id up among "sb_courses" too.

        // LogicUtils.submitCustomRatio (from MPSMobileTaskPreviewPager and MPSPDFPager): the
        // user's reading ratio of one section; a ratio never goes down.
        s.on("POST", "custom/course/starbucks/class/record/", true, call -> {
            JsonObject body = call.json();
            int courseId;
            int sectionId;
            int ratio;
            try {
                courseId = body.get("course").getAsInt();
                sectionId = body.get("section_id").getAsInt();
                ratio = body.get("ratio").getAsInt();
            } catch (RuntimeException e) {
                return error(400, "40000", "course, section_id and ratio are required numbers");
            }
            if (ratio < 0 || ratio > 100) {
                return error(400, "40000", "ratio must be between 0 and 100");
            }
            JsonObject course = course(s, courseId);
            JsonObject section = course == null ? null : section(course, sectionId);
            if (section == null) {
                return error(404, "40400", "no such section in class " + courseId);
            }
            String user = Endpoints.str(call.user, "username");
            JsonArray records = s.data().getAsJsonArray("sb_records");
            JsonObject record;
            synchronized (records) {
                int kept = 0;
                for (int i = 0; i < records.size(); i++) {
                    JsonObject r = records.get(i).getAsJsonObject();
                    if (Endpoints.str(r, "user").equals(user) && r.get("section_id").getAsInt() == sectionId) {
                        kept = r.get("ratio").getAsInt();
                        records.remove(i);
                        break;
                    }
                }
                record = new JsonObject();
                record.addProperty("user", user);
                record.addProperty("course", courseId);
                record.addProperty("section_id", sectionId);
                record.addProperty("section_order", section.get("order").getAsInt());
                record.addProperty("ratio", Math.max(kept, ratio));
                // The latest record goes last: the collection list reads the last chapter from it.
                records.add(record);
            }
            return detail(record);
        });

        // SBCollectionPager: the user's collected classes with their progress.
        s.on("GET", "custom/course/starbucks/collect/", true, call -> {
            String user = Endpoints.str(call.user, "username");
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.data().getAsJsonArray("sb_collects")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject course = Endpoints.str(c, "user").equals(user)
                        ? course(s, c.get("course").getAsInt()) : null;
                if (course != null) {
                    JsonObject row = classRow(s, course, user);
                    row.add("section_info", sectionInfo(s, course, user));
                    rows.add(row);
                }
            }
            return ok(pageWithLink(call, rows));
        });

        // SBCourseDetailPager / SBCollectionPager: collect 1 adds the class, 0 removes it.
        s.on("POST", "custom/course/starbucks/collect/", true, call -> {
            JsonObject body = call.json();
            int courseId;
            int collect;
            try {
                courseId = body.get("course").getAsInt();
                collect = body.get("collect").getAsInt();
            } catch (RuntimeException e) {
                return error(400, "40000", "course and collect are required numbers");
            }
            if (collect != 0 && collect != 1) {
                return error(400, "40000", "collect must be 0 or 1");
            }
            if (course(s, courseId) == null) {
                return error(404, "40400", "class not found");
            }
            String user = Endpoints.str(call.user, "username");
            JsonArray collects = s.data().getAsJsonArray("sb_collects");
            synchronized (collects) {
                boolean has = false;
                for (int i = collects.size() - 1; i >= 0; i--) {
                    JsonObject c = collects.get(i).getAsJsonObject();
                    if (Endpoints.str(c, "user").equals(user) && c.get("course").getAsInt() == courseId) {
                        has = true;
                        if (collect == 0) {
                            collects.remove(i);
                        }
                    }
                }
                if (collect == 1 && !has) {
                    JsonObject c = new JsonObject();
                    c.addProperty("user", user);
                    c.addProperty("course", courseId);
                    collects.add(c);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("course", courseId);
            reply.addProperty("is_collect", collect);
            return detail(reply);
        });
    }

    private static JsonObject course(BackendServer s, int id) {
        for (JsonElement e : s.data().getAsJsonArray("sb_courses")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject section(JsonObject course, int id) {
        for (JsonElement e : course.getAsJsonArray("sections")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A class as the lists show it, with whether the user collected it. */
    private static JsonObject classRow(BackendServer s, JsonObject course, String user) {
        JsonObject row = new JsonObject();
        for (String k : new String[] {"id", "name", "description", "big_cover", "click_num", "create_time", "category"}) {
            row.add(k, course.get(k));
        }
        row.addProperty("section_count", course.getAsJsonArray("sections").size());
        int collected = 0;
        for (JsonElement e : s.data().getAsJsonArray("sb_collects")) {
            JsonObject c = e.getAsJsonObject();
            if (Endpoints.str(c, "user").equals(user) && c.get("course").getAsInt() == course.get("id").getAsInt()) {
                collected = 1;
            }
        }
        row.addProperty("is_collect", collected);
        return row;
    }

    private static int ratioOf(BackendServer s, String user, int sectionId) {
        for (JsonElement e : s.data().getAsJsonArray("sb_records")) {
            JsonObject r = e.getAsJsonObject();
            if (Endpoints.str(r, "user").equals(user) && r.get("section_id").getAsInt() == sectionId) {
                return r.get("ratio").getAsInt();
            }
        }
        return 0;
    }

    /** all_ratio over every chapter; last_ratio and last_order of the chapter read last. */
    private static JsonObject sectionInfo(BackendServer s, JsonObject course, String user) {
        JsonArray sections = course.getAsJsonArray("sections");
        int sum = 0;
        for (JsonElement e : sections) {
            sum += ratioOf(s, user, e.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject info = new JsonObject();
        info.addProperty("all_ratio", sections.size() == 0 ? 0 : sum / sections.size());
        int lastRatio = 0;
        int lastOrder = 0;
        for (JsonElement e : s.data().getAsJsonArray("sb_records")) {
            JsonObject r = e.getAsJsonObject();
            if (Endpoints.str(r, "user").equals(user) && r.get("course").getAsInt() == course.get("id").getAsInt()) {
                lastRatio = r.get("ratio").getAsInt();
                lastOrder = r.get("section_order").getAsInt();
            }
        }
        info.addProperty("last_ratio", lastRatio);
        info.addProperty("last_order", lastOrder);
        return info;
    }

    // ------------------------------------------------------------------ ShunFeng

    private static void registerShunFeng(final BackendServer s) {
        // ShunFeng_NoticeFragment: the notice categories and the user's unread notices.
        s.on("GET", "custom/course/shunfeng/plan/youhuo/category/", true, call ->
                ok(pageWithLink(call, s.data().getAsJsonArray("shunfeng_notice_categories"))));
        s.on("GET", "custom/notification/shunfeng/youhuo/learner/usertask/ongoing-plan/", true, call ->
                ongoing(s, call, "shunfeng_notices", "shunfeng_notice_categories"));
        // MPSTaskFragment in the ShunFeng build: the task categories and the user's open tasks.
        s.on("GET", "custom/course/shunfeng/plan/category/", true, call ->
                ok(pageWithLink(call, s.data().getAsJsonArray("shunfeng_task_categories"))));
        s.on("GET", "custom/notification/shunfeng/learner/usertask/ongoing-plan/", true, call ->
                ongoing(s, call, "shunfeng_tasks", "shunfeng_task_categories"));
        // MPSMainPager / MPSHomeFragment in the ShunFeng build: the number of open tasks and the
        // most urgent one first.
        s.on("GET", "custom/notification/shunfeng/learner/homepage/info/", true, call -> {
            List<JsonObject> open = openTasks(s, Endpoints.str(call.user, "username"), "shunfeng_tasks", null, null);
            open.sort(Comparator.comparing(t -> Endpoints.str(t, "expired_time")));
            JsonArray results = new JsonArray();
            for (JsonObject t : open) {
                results.add(publicTask(t));
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", results.size());
            reply.add("next", JsonNull.INSTANCE);
            reply.add("results", results);
            return ok(reply);
        });
    }

    /** The user's unfinished tasks of a list, in a category (or one of its subcategories). */
    private static BackendServer.Reply ongoing(BackendServer s, BackendServer.Call call, String key, String categoriesKey) {
        String catId = call.query.get("cat_id");
        Integer category = null;
        if (catId != null && !catId.isEmpty()) {
            try {
                category = Integer.valueOf(catId);
            } catch (NumberFormatException e) {
                return error(400, "40000", "cat_id must be a number: " + catId);
            }
        }
        JsonArray rows = new JsonArray();
        for (JsonObject t : openTasks(s, Endpoints.str(call.user, "username"), key, category,
                s.data().getAsJsonArray(categoriesKey))) {
            rows.add(publicTask(t));
        }
        return ok(pageWithLink(call, rows));
    }

    private static List<JsonObject> openTasks(BackendServer s, String user, String key, Integer category,
            JsonArray categories) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : s.data().getAsJsonArray(key)) {
            JsonObject t = e.getAsJsonObject();
            if (!Endpoints.str(t, "user").equals(user) || t.get("ratio").getAsInt() >= 100) {
                continue;
            }
            if (category != null && !inCategory(t.get("category").getAsInt(), category, categories)) {
                continue;
            }
            found.add(t);
        }
        return found;
    }

    private static boolean inCategory(int taskCategory, int wanted, JsonArray categories) {
        if (taskCategory == wanted) {
            return true;
        }
        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsInt() == wanted && c.has("children")) {
                for (JsonElement child : c.getAsJsonArray("children")) {
                    if (child.getAsJsonObject().get("id").getAsInt() == taskCategory) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static JsonObject publicTask(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.remove("user");
        return o;
    }

    // ------------------------------------------------------------------ paging

    /**
     * One page as BackendServer.page gives it, but with "next" as the full address of the next
     * page: these screens request the "next" they are given as it is.
     */
    private static JsonObject pageWithLink(BackendServer.Call call, JsonArray all) {
        JsonObject page = BackendServer.page(call, all);
        JsonElement next = page.get("next");
        if (next != null && !next.isJsonNull()) {
            StringBuilder url = new StringBuilder("http://").append(call.headers.get("host")).append(call.path);
            char sep = '?';
            for (Map.Entry<String, String> q : call.query.entrySet()) {
                if (!q.getKey().equals("page")) {
                    url.append(sep).append(enc(q.getKey())).append('=').append(enc(q.getValue()));
                    sep = '&';
                }
            }
            url.append(sep).append("page=").append(next.getAsString());
            page.addProperty("next", url.toString());
        }
        return page;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }
}
