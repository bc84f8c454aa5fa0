/*
 * The backend stand-in's endpoints for the news and Zhiliao (questions and answers) jobs (see BackendServer).
 * Data: stubs/server/data/news.json. Besides the news and Zhiliao screens' own calls this file
 * answers two calls other screens share with them: the category list (course/category/, read from
 * the data key "categories_<content_type>") and the share report (social/sharenotice/).
 */
package backend;

import static backend.BackendServer.detail;
import static backend.BackendServer.error;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NewsEndpoints {

    private NewsEndpoints() {
    }

    static void register(final BackendServer s) {
        registerShared(s);
        registerNews(s);
        registerZhiliao(s);
    }

    // ------------------------------------------------------------------ shared with other screens

    private static void registerShared(final BackendServer s) {
        // The category dropdowns: course/category/?content_type=news (and plan, ...) as a list.
        s.on("GET", "v1/course/category/", true, call -> {
            String type = call.param("content_type");
            JsonArray all = s.data().getAsJsonArray("categories_" + (type == null ? "" : type));
            if (all == null) {
                return error(400, "40001", "unknown content_type: " + type);
            }
            return ok(page(call, all));
        });
        // SharedDialog's report of a share: who shared what where. The token is proven by its MD5.
        s.on("POST", "v1/social/sharenotice/", true, call -> {
            JsonObject body = call.json();
            String md5 = Endpoints.str(body, "md5");
            if (!md5.equalsIgnoreCase(md5(BackendServer.tokenOf(call)))) {
                return error(400, "40001", "md5 does not match the token");
            }
            String type = Endpoints.str(body, "content_type");
            String objectId = Endpoints.str(body, "object_id");
            if (type.isEmpty() || objectId.isEmpty()) {
                return error(400, "40001", "object_id and content_type are required");
            }
            if ("news".equals(type) && findById(s, "news", objectId) == null) {
                return error(404, "40400", "no such news: " + objectId);
            }
            JsonObject report = new JsonObject();
            report.addProperty("object_id", objectId);
            report.addProperty("content_type", type);
            report.addProperty("platform", Endpoints.str(body, "platform"));
            report.addProperty("user", Endpoints.str(call.user, "username"));
            report.addProperty("create_time", now());
            s.data().getAsJsonArray("share_reports").add(report);
            return detail(report);
        });
    }

    // ------------------------------------------------------------------ news

    private static void registerNews(final BackendServer s) {
        // The news list: headlines (is_headliner=1), a category, the user's favourites
        // (is_collect=1); newest first, paged with the next page's full address.
        s.on("GET", "v1/news/mobile/", true, call -> {
            String user = Endpoints.str(call.user, "username");
            boolean headlines = isTrue(call.param("is_headliner"));
            boolean favourites = isTrue(call.param("is_collect"));
            String category = call.param("category");
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonElement e : s.data().getAsJsonArray("news")) {
                JsonObject n = e.getAsJsonObject();
                if (headlines && !n.get("is_headliner").getAsBoolean()) {
                    continue;
                }
                if (category != null && !category.isEmpty() && !category.equals(Endpoints.str(n, "category"))) {
                    continue;
                }
                if (favourites && !isFavourite(s, n.get("id").getAsInt(), user)) {
                    continue;
                }
                found.add(n);
            }
            sortNewestFirst(found, "release_time");
            JsonArray all = new JsonArray();
            for (JsonObject n : found) {
                JsonObject item = newsView(s, n, user);
                item.remove("content");
                all.add(item);
            }
            return ok(page(call, all));
        });
        // One news item in full, with the user's praise record (made on first view); a view counts
        // as a click.
        s.on("GET", "v1/news/(\\d+)/", true, call -> {
            JsonObject n = findById(s, "news", call.match.group(1));
            if (n == null) {
                return error(404, "40400", "no such news");
            }
            n.addProperty("click_times", n.get("click_times").getAsInt() + 1);
            String user = Endpoints.str(call.user, "username");
            JsonObject item = newsView(s, n, user);
            JsonObject own = praiseOf(s, n.get("id").getAsInt(), user);
            JsonObject praise = new JsonObject();
            praise.addProperty("id", own.get("id").getAsInt());
            praise.addProperty("praise", own.get("praise").getAsBoolean());
            praise.addProperty("praise_number", praiseCount(s, n.get("id").getAsInt()));
            item.add("praise", praise);
            return ok(item);
        });
        // Praise on or off ("praise": "1" or "0") on the user's own praise record.
        s.on("PUT", "v1/news/praise/(\\d+)/", true, call -> {
            JsonObject own = findById(s, "news_praises", call.match.group(1));
            if (own == null || !Endpoints.str(own, "user").equals(Endpoints.str(call.user, "username"))) {
                return error(404, "40400", "no such praise");
            }
            String value = call.param("praise");
            if (!"1".equals(value) && !"0".equals(value)) {
                return error(400, "40001", "praise must be 1 or 0");
            }
            own.addProperty("praise", "1".equals(value));
            JsonObject reply = new JsonObject();
            reply.addProperty("id", own.get("id").getAsInt());
            reply.addProperty("praise", own.get("praise").getAsBoolean());
            reply.addProperty("praise_number", praiseCount(s, own.get("news").getAsInt()));
            return detail(reply);
        });
        // The comments of one news item, newest first.
        s.on("GET", "v1/news/comment/", true, call -> {
            JsonObject n = findById(s, "news", call.param("news"));
            if (n == null) {
                return error(404, "40400", "no such news");
            }
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonElement e : s.data().getAsJsonArray("news_comments")) {
                if (e.getAsJsonObject().get("news").getAsInt() == n.get("id").getAsInt()) {
                    found.add(e.getAsJsonObject());
                }
            }
            sortNewestFirst(found, "create_time");
            JsonArray all = new JsonArray();
            for (JsonObject c : found) {
                all.add(commentView(s, c));
            }
            return ok(page(call, all));
        });
        // A new comment. Text with a word of the sensitive list is refused with code 40201 in an
        // answer the screens read as a success, as they expect.
        s.on("POST", "v1/news/comment/", true, call -> {
            JsonObject n = findById(s, "news", call.param("news"));
            if (n == null) {
                return error(404, "40400", "no such news");
            }
            if (!n.get("is_comment").getAsBoolean()) {
                return error(400, "40001", "comments are closed for this news");
            }
            String text = Endpoints.str(call.json(), "comment").trim();
            if (text.isEmpty()) {
                return error(400, "40001", "comment is empty");
            }
            for (JsonElement w : s.data().getAsJsonArray("news_sensitive_words")) {
                if (text.toLowerCase(Locale.ROOT).contains(w.getAsString().toLowerCase(Locale.ROOT))) {
                    JsonObject refused = new JsonObject();
                    refused.addProperty("code", "40201");
                    refused.addProperty("detail", "the comment contains a sensitive word");
                    return ok(refused);
                }
            }
            JsonArray comments = s.data().getAsJsonArray("news_comments");
            JsonObject c = new JsonObject();
            c.addProperty("id", nextId(comments));
            c.addProperty("news", n.get("id").getAsInt());
            c.addProperty("user", Endpoints.str(call.user, "username"));
            c.addProperty("comment", text);
            c.addProperty("create_time", now());
            comments.add(c);
            JsonObject reply = commentView(s, c);
            reply.addProperty("code", 0);
            reply.addProperty("comment_num", commentCount(s, n.get("id").getAsInt()));
            return new BackendServer.Reply(201, reply);
        });
        // Favourite on or off ("collect": 1 or 0) for the user; the id is in the path (and query).
        s.on("POST", "custom/news/collect/(\\d+)/", true, call -> {
            JsonObject n = findById(s, "news", call.match.group(1));
            if (n == null) {
                return error(404, "40400", "no such news");
            }
            String value = call.param("collect");
            if (!"1".equals(value) && !"0".equals(value)) {
                return error(400, "40001", "collect must be 1 or 0");
            }
            int id = n.get("id").getAsInt();
            String user = Endpoints.str(call.user, "username");
            JsonArray favourites = s.data().getAsJsonArray("news_favorites");
            for (Iterator<JsonElement> it = favourites.iterator(); it.hasNext(); ) {
                JsonObject f = it.next().getAsJsonObject();
                if (f.get("news").getAsInt() == id && Endpoints.str(f, "user").equals(user)) {
                    it.remove();
                }
            }
            if ("1".equals(value)) {
                JsonObject f = new JsonObject();
                f.addProperty("news", id);
                f.addProperty("user", user);
                favourites.add(f);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("news", id);
            reply.addProperty("is_collect", Integer.parseInt(value));
            return detail(reply);
        });
    }

    /** A news item as the lists and the detail show it, with its counts and the user's favourite. */
    private static JsonObject newsView(BackendServer s, JsonObject n, String user) {
        int id = n.get("id").getAsInt();
        JsonObject item = n.deepCopy();
        item.addProperty("comment_num", commentCount(s, id));
        item.addProperty("praise_num", praiseCount(s, id));
        item.addProperty("share_num", shareCount(s, id));
        item.addProperty("is_collect", isFavourite(s, id, user) ? 1 : 0);
        return item;
    }

    private static JsonObject commentView(BackendServer s, JsonObject c) {
        JsonObject item = new JsonObject();
        item.addProperty("id", c.get("id").getAsInt());
        item.addProperty("news", c.get("news").getAsInt());
        item.addProperty("comment", Endpoints.str(c, "comment"));
        item.addProperty("create_time", Endpoints.str(c, "create_time"));
        item.add("user_info", userInfo(s, Endpoints.str(c, "user")));
        return item;
    }

    private static int commentCount(BackendServer s, int newsId) {
        int count = 0;
        for (JsonElement e : s.data().getAsJsonArray("news_comments")) {
            if (e.getAsJsonObject().get("news").getAsInt() == newsId) {
                count++;
            }
        }
        return count;
    }

    private static int praiseCount(BackendServer s, int newsId) {
        int count = 0;
        for (JsonElement e : s.data().getAsJsonArray("news_praises")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("news").getAsInt() == newsId && p.get("praise").getAsBoolean()) {
                count++;
            }
        }
        return count;
    }

    private static int shareCount(BackendServer s, int newsId) {
        int count = 0;
        for (JsonElement e : s.data().getAsJsonArray("share_reports")) {
            JsonObject r = e.getAsJsonObject();
            if ("news".equals(Endpoints.str(r, "content_type"))
                    && String.valueOf(newsId).equals(Endpoints.str(r, "object_id"))) {
                count++;
            }
        }
        return count;
    }

    private static boolean isFavourite(BackendServer s, int newsId, String user) {
        for (JsonElement e : s.data().getAsJsonArray("news_favorites")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("news").getAsInt() == newsId && Endpoints.str(f, "user").equals(user)) {
                return true;
            }
        }
        return false;
    }

    /** The user's praise record of a news item, made (not praised) when there is none yet. */
    private static JsonObject praiseOf(BackendServer s, int newsId, String user) {
        JsonArray praises = s.data().getAsJsonArray("news_praises");
        for (JsonElement e : praises) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("news").getAsInt() == newsId && Endpoints.str(p, "user").equals(user)) {
                return p;
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", nextId(praises));
        p.addProperty("news", newsId);
        p.addProperty("user", user);
        p.addProperty("praise", false);
        praises.add(p);
        return p;
    }

    // ------------------------------------------------------------------ Zhiliao

    private static void registerZhiliao(final BackendServer s) {
        // The public questions ("find" / square), newest first.
        s.on("GET", "v2/social/plane/", true, call -> {
            JsonArray all = new JsonArray();
            for (JsonObject p : planesNewestFirst(s)) {
                all.add(planeView(s, p, call.user));
            }
            return ok(page(call, all));
        });
        // A new question; the asker follows it.
        s.on("POST", "v2/social/plane/", true, call -> {
            JsonObject body = call.json();
            String title = Endpoints.str(body, "title").trim();
            if (title.isEmpty()) {
                return error(400, "40001", "title is empty");
            }
            JsonArray planes = s.data().getAsJsonArray("zhiliao_planes");
            JsonObject p = new JsonObject();
            p.addProperty("id", nextId(planes));
            p.addProperty("title", title);
            p.addProperty("content", Endpoints.str(body, "content").trim());
            p.add("images", new JsonArray());
            p.addProperty("owner", Endpoints.str(call.user, "username"));
            p.addProperty("create_time", now());
            p.add("subjects", new JsonArray());
            p.addProperty("is_anonymous", false);
            planes.add(p);
            follow(s, p.get("id").getAsInt(), call.user);
            return new BackendServer.Reply(201, planeView(s, p, call.user));
        });
        // One question in full (the detail page on v2, the home search on v1); reading it marks
        // its answers as read for the user.
        s.on("GET", "v[12]/social/plane/(\\d+)/?", true, call -> {
            JsonObject p = findById(s, "zhiliao_planes", call.match.group(1));
            if (p == null) {
                return error(404, "40400", "no such question");
            }
            markRead(s, p.get("id").getAsInt(), call.user);
            return ok(planeView(s, p, call.user));
        });
        // The answers of one question, oldest first.
        s.on("GET", "v2/social/plane/discuss/", true, call -> {
            JsonObject p = findById(s, "zhiliao_planes", call.param("plane"));
            if (p == null) {
                return error(404, "40400", "no such question");
            }
            JsonArray all = new JsonArray();
            for (JsonElement e : s.data().getAsJsonArray("zhiliao_discusses")) {
                JsonObject d = e.getAsJsonObject();
                if (d.get("plane").getAsInt() == p.get("id").getAsInt()) {
                    all.add(discussView(s, d));
                }
            }
            markRead(s, p.get("id").getAsInt(), call.user);
            return ok(page(call, all));
        });
        // A new answer; the one who answers follows the question.
        s.on("POST", "v2/social/plane/discuss/", true, call -> {
            JsonObject body = call.json();
            JsonObject p = findById(s, "zhiliao_planes", Endpoints.str(body, "plane"));
            if (p == null) {
                return error(404, "40400", "no such question");
            }
            String content = Endpoints.str(body, "content").trim();
            if (content.isEmpty()) {
                return error(400, "40001", "content is empty");
            }
            JsonArray discusses = s.data().getAsJsonArray("zhiliao_discusses");
            JsonObject d = new JsonObject();
            d.addProperty("id", nextId(discusses));
            d.addProperty("plane", p.get("id").getAsInt());
            d.addProperty("owner", Endpoints.str(call.user, "username"));
            d.addProperty("content", content);
            d.addProperty("create_time", now());
            discusses.add(d);
            JsonObject relation = follow(s, p.get("id").getAsInt(), call.user);
            relation.addProperty("read_until", d.get("id").getAsInt());
            return new BackendServer.Reply(201, discussView(s, d));
        });
        // One answer.
        s.on("GET", "v2/social/plane/discuss/(\\d+)/", true, call -> {
            JsonObject d = findById(s, "zhiliao_discusses", call.match.group(1));
            if (d == null) {
                return error(404, "40400", "no such answer");
            }
            return ok(discussView(s, d));
        });
        // The questions the user follows ("mine"), newest first, with their unread answers.
        s.on("GET", "v2/social/plane/relation/", true, call -> {
            List<JsonObject> planes = planesNewestFirst(s);
            JsonArray all = new JsonArray();
            for (JsonObject p : planes) {
                JsonObject r = relationOf(s, p.get("id").getAsInt(), call.user);
                if (r != null) {
                    all.add(relationView(s, r, p, call.user));
                }
            }
            return ok(page(call, all));
        });
        // Follow a question.
        s.on("POST", "v2/social/plane/relation/", true, call -> {
            JsonObject p = findById(s, "zhiliao_planes", Endpoints.str(call.json(), "plane"));
            if (p == null) {
                return error(404, "40400", "no such question");
            }
            JsonObject r = follow(s, p.get("id").getAsInt(), call.user);
            return new BackendServer.Reply(201, relationView(s, r, p, call.user));
        });
        // Stop following a question (the question's id in the path).
        s.on("DELETE", "v2/social/plane/relation/(\\d+)/", true, call -> {
            int planeId = Integer.parseInt(call.match.group(1));
            JsonObject r = relationOf(s, planeId, call.user);
            if (r == null) {
                return error(404, "40400", "not following this question");
            }
            s.data().getAsJsonArray("zhiliao_relations").remove(r);
            return new BackendServer.Reply(204, null);
        });
        // Question search of the Zhiliao search pages (type=plane). The home search (MainEndpoints)
        // shares this path; its type=plane calls are the ones searchQuestions answers.
        s.on("GET", "v2/search/zhiliao/", true, call -> searchQuestions(s, call));
        // A manager deletes answers, or questions with their answers; the body is a list of ids.
        s.on("POST", "v1/social/admin/del/discuss/", true, call -> {
            if (!"manager".equals(Endpoints.str(call.user, "role"))) {
                return error(403, "40300", "only a manager may delete answers");
            }
            int deleted = 0;
            for (JsonElement id : idList(call)) {
                JsonObject d = findById(s, "zhiliao_discusses", id.getAsString());
                if (d != null) {
                    s.data().getAsJsonArray("zhiliao_discusses").remove(d);
                    deleted++;
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("deleted", deleted);
            return detail(reply);
        });
        s.on("POST", "v1/social/admin/del/planes/", true, call -> {
            if (!"manager".equals(Endpoints.str(call.user, "role"))) {
                return error(403, "40300", "only a manager may delete questions");
            }
            int deleted = 0;
            for (JsonElement id : idList(call)) {
                JsonObject p = findById(s, "zhiliao_planes", id.getAsString());
                if (p == null) {
                    continue;
                }
                int planeId = p.get("id").getAsInt();
                s.data().getAsJsonArray("zhiliao_planes").remove(p);
                removeWhere(s.data().getAsJsonArray("zhiliao_discusses"), "plane", planeId);
                removeWhere(s.data().getAsJsonArray("zhiliao_relations"), "plane", planeId);
                deleted++;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("deleted", deleted);
            return detail(reply);
        });
    }

    /**
     * The Zhiliao search (search/zhiliao/?q=..&type=plane): questions with q in the title or
     * text (all when q is blank), newest first, each marked "type": "plane", paged with "results"
     * on every page.
     */
    static BackendServer.Reply searchQuestions(BackendServer s, BackendServer.Call call) {
        String q = call.param("q");
        q = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        JsonArray all = new JsonArray();
        for (JsonObject p : planesNewestFirst(s)) {
            String text = (Endpoints.str(p, "title") + "\n" + Endpoints.str(p, "content")).toLowerCase(Locale.ROOT);
            if (q.isEmpty() || text.contains(q)) {
                JsonObject item = planeView(s, p, call.user);
                item.addProperty("type", "plane");
                all.add(item);
            }
        }
        return ok(page(call, all));
    }

    private static List<JsonObject> planesNewestFirst(BackendServer s) {
        List<JsonObject> planes = new ArrayList<JsonObject>();
        for (JsonElement e : s.data().getAsJsonArray("zhiliao_planes")) {
            planes.add(e.getAsJsonObject());
        }
        sortNewestFirst(planes, "create_time");
        return planes;
    }

    /** A question as the lists and the detail show it. */
    private static JsonObject planeView(BackendServer s, JsonObject p, JsonObject user) {
        int id = p.get("id").getAsInt();
        JsonObject item = p.deepCopy();
        item.remove("owner");
        item.add("owner_info", userInfo(s, Endpoints.str(p, "owner")));
        int answers = 0;
        for (JsonElement e : s.data().getAsJsonArray("zhiliao_discusses")) {
            if (e.getAsJsonObject().get("plane").getAsInt() == id) {
                answers++;
            }
        }
        item.addProperty("discuss_count", answers);
        JsonObject r = relationOf(s, id, user);
        item.add("relation", r == null ? JsonNull.INSTANCE : r.get("id"));
        return item;
    }

    private static JsonObject discussView(BackendServer s, JsonObject d) {
        JsonObject item = new JsonObject();
        item.addProperty("id", d.get("id").getAsInt());
        item.addProperty("plane", d.get("plane").getAsInt());
        item.addProperty("content", Endpoints.str(d, "content"));
        item.addProperty("create_time", Endpoints.str(d, "create_time"));
        item.add("owner_info", userInfo(s, Endpoints.str(d, "owner")));
        return item;
    }

    /** A followed question: its id under "plane", the question under "plane_info", unread answers. */
    private static JsonObject relationView(BackendServer s, JsonObject r, JsonObject p, JsonObject user) {
        JsonObject item = new JsonObject();
        item.addProperty("id", r.get("id").getAsInt());
        item.addProperty("plane", p.get("id").getAsInt());
        item.add("plane_info", planeView(s, p, user));
        int unread = 0;
        String name = Endpoints.str(user, "username");
        for (JsonElement e : s.data().getAsJsonArray("zhiliao_discusses")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("plane").getAsInt() == p.get("id").getAsInt()
                    && d.get("id").getAsInt() > r.get("read_until").getAsInt()
                    && !Endpoints.str(d, "owner").equals(name)) {
                unread++;
            }
        }
        item.addProperty("new_messages_num", unread);
        return item;
    }

    private static JsonObject relationOf(BackendServer s, int planeId, JsonObject user) {
        String name = Endpoints.str(user, "username");
        for (JsonElement e : s.data().getAsJsonArray("zhiliao_relations")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("plane").getAsInt() == planeId && Endpoints.str(r, "user").equals(name)) {
                return r;
            }
        }
        return null;
    }

    /** The user's relation to a question, made (nothing read yet) when there is none. */
    private static JsonObject follow(BackendServer s, int planeId, JsonObject user) {
        JsonObject r = relationOf(s, planeId, user);
        if (r == null) {
            JsonArray relations = s.data().getAsJsonArray("zhiliao_relations");
            r = new JsonObject();
            r.addProperty("id", nextId(relations));
            r.addProperty("plane", planeId);
            r.addProperty("user", Endpoints.str(user, "username"));
            r.addProperty("read_until", 0);
            relations.add(r);
        }
        return r;
    }

    private static void markRead(BackendServer s, int planeId, JsonObject user) {
        JsonObject r = relationOf(s, planeId, user);
        if (r == null) {
            return;
        }
        int last = r.get("read_until").getAsInt();
        for (JsonElement e : s.data().getAsJsonArray("zhiliao_discusses")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("plane").getAsInt() == planeId) {
                last = Math.max(last, d.get("id").getAsInt());
            }
        }
        r.addProperty("read_until", last);
    }

    private static JsonArray idList(BackendServer.Call call) {
        JsonElement body = call.body == null || call.body.trim().isEmpty()
                ? new JsonArray() : JsonParser.parseString(call.body);
        return body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
    }

    private static void removeWhere(JsonArray array, String field, int value) {
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get(field).getAsInt() == value) {
                it.remove();
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A user as the app shows a writer: its ue_id as id, names and icon. */
    private static JsonObject userInfo(BackendServer s, String username) {
        JsonObject u = Endpoints.findUser(s, username, null);
        JsonObject info = new JsonObject();
        if (u == null) {
            info.addProperty("account_name", username);
            return info;
        }
        info.addProperty("id", Endpoints.str(u, "ue_id"));
        info.addProperty("account_name", Endpoints.str(u, "account_name"));
        info.addProperty("real_name", Endpoints.str(u, "real_name"));
        info.addProperty("icon", Endpoints.str(u, "icon"));
        info.addProperty("email", Endpoints.str(u, "email"));
        info.addProperty("phone", Endpoints.str(u, "phone"));
        info.addProperty("approved_status", u.get("approved_status").getAsInt());
        return info;
    }

    private static JsonObject findById(BackendServer s, String key, String id) {
        if (id == null) {
            return null;
        }
        for (JsonElement e : s.data().getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            if (Endpoints.str(o, "id").equals(id.trim())) {
                return o;
            }
        }
        return null;
    }

    private static int nextId(JsonArray array) {
        int max = 0;
        for (JsonElement e : array) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    private static void sortNewestFirst(List<JsonObject> list, final String field) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byTime = Endpoints.str(b, field).compareTo(Endpoints.str(a, field));
                return byTime != 0 ? byTime : b.get("id").getAsInt() - a.get("id").getAsInt();
            }
        });
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One page as BackendServer.page gives it, with "next" as the full address of the next page
     * (the screens request it as it is).
     */
    private static JsonObject page(BackendServer.Call call, JsonArray all) {
        JsonObject page = BackendServer.page(call, all);
        JsonElement next = page.get("next");
        if (next != null && !next.isJsonNull()) {
            Map<String, String> query = new LinkedHashMap<String, String>(call.query);
            query.put("page", next.getAsString());
            StringBuilder url = new StringBuilder("http://").append(call.headers.get("host")).append(call.path);
            char sep = '?';
            for (Map.Entry<String, String> e : query.entrySet()) {
                try {
                    url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
                sep = '&';
            }
            page.addProperty("next", url.toString());
        }
        return page;
    }
}
