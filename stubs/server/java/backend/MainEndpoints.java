/*
 * The backend stand-in's endpoints for the main screen jobs: side menu counts, home, search,
 * settings, avatar upload, dashboard (see BackendServer). Data: stubs/server/data/main.json
 * (keys "main_*"); the users themselves are those of users.json.
 */
package backend;

import static backend.BackendServer.detail;
import static backend.BackendServer.error;
import static backend.BackendServer.ok;
import static backend.Endpoints.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class MainEndpoints {

    private MainEndpoints() {
    }

    static void register(final BackendServer s) {
        // Side menu badge and home page: the learner's pending tasks, the most urgent first.
        s.on("GET", "v2/notification/learner/homepage/info/", true, call -> {
            List<JsonObject> mine = new ArrayList<JsonObject>();
            for (JsonElement e : s.data().getAsJsonArray("main_pending_tasks")) {
                JsonObject task = e.getAsJsonObject();
                if (str(task, "user").equals(str(call.user, "username"))) {
                    JsonObject copy = task.deepCopy();
                    copy.remove("user");
                    mine.add(copy);
                }
            }
            mine.sort(Comparator.comparing(t -> str(t, "expired_time")));
            JsonArray all = new JsonArray();
            for (JsonObject t : mine) {
                all.add(t);
            }
            JsonObject page = BackendServer.page(call, all);
            page.add("previous", null);
            return ok(page);
        });

        // Side menu badge: unread Zhiliao messages of the user.
        s.on("GET", "v2/social/plane/relation/new-message/", true, call -> {
            int total = 0;
            for (JsonElement e : s.data().getAsJsonArray("main_zhiliao_messages")) {
                JsonObject m = e.getAsJsonObject();
                if (str(m, "user").equals(str(call.user, "username"))
                        && !m.get("read").getAsBoolean()) {
                    total++;
                }
            }
            JsonObject d = new JsonObject();
            d.addProperty("total", total);
            return detail(d);
        });

        // Version check at the main screen's start.
        s.on("GET", "v1/util/app/version/", false, call -> {
            String pkg = call.param("package");
            String os = call.param("os");
            if (pkg == null || pkg.isEmpty()) {
                return error(400, "40000", "package is required");
            }
            for (JsonElement e : s.data().getAsJsonArray("main_app_versions")) {
                JsonObject v = e.getAsJsonObject();
                if (str(v, "package").equals(pkg) && (os == null || str(v, "os").equals(os))) {
                    JsonObject d = v.deepCopy();
                    d.remove("package");
                    d.remove("os");
                    return detail(d);
                }
            }
            return error(404, "40400", "no release of " + pkg);
        });

        // Upload token for the media store, then the upload itself (multipart: token, key, file).
        s.on("GET", "v1/util/uptoken/", true, call -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            JsonObject t = new JsonObject();
            t.addProperty("token", token);
            t.addProperty("user", str(call.user, "username"));
            s.data().getAsJsonArray("main_upload_tokens").add(t);
            JsonObject d = new JsonObject();
            d.addProperty("token", token);
            return detail(d);
        });
        s.on("POST", "v1/util/upload/", false, call -> {
            Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
            Map<String, String> types = new LinkedHashMap<String, String>();
            if (!parseMultipart(call, parts, types)) {
                return error(400, "40000", "multipart/form-data expected");
            }
            String token = text(parts.get("token"));
            if (!uploadTokenKnown(s, token)) {
                return error(401, "40100", "upload token invalid");
            }
            String key = text(parts.get("key"));
            byte[] file = parts.get("file");
            if (key.isEmpty() || file == null || file.length == 0) {
                return error(400, "40000", "key and file are required");
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("type", types.containsKey("file") ? types.get("file") : "application/octet-stream");
            stored.addProperty("data", Base64.getEncoder().encodeToString(file));
            s.data().getAsJsonObject("main_uploads").add(key, stored);
            JsonObject reply = new JsonObject();
            reply.addProperty("key", key);
            reply.addProperty("url", s.host("v1") + "util/media/" + key);
            return ok(reply);
        });
        // Where stored uploads are served.
        s.on("GET", "v1/util/media/(.+)", false, call -> {
            JsonObject stored = s.data().getAsJsonObject("main_uploads").getAsJsonObject(call.match.group(1));
            if (stored == null) {
                return error(404, "40400", "no such file");
            }
            return new BackendServer.Reply(200, Base64.getDecoder().decode(str(stored, "data")),
                    str(stored, "type"));
        });

        // The avatar: PUT {icon} on the user's own record.
        s.on("PUT", "v1/user/userex/(\\w+)/", true, call -> {
            if (!call.match.group(1).equals(str(call.user, "ue_id"))) {
                return error(403, "40300", "not your record");
            }
            String icon = call.json().has("icon") ? str(call.json(), "icon") : "";
            if (icon.isEmpty()) {
                return error(400, "40000", "icon is required");
            }
            call.user.addProperty("icon", icon);
            return ok(userEx(call.user));
        });

        // Whether an email or phone number is taken.
        s.on("GET", "v1/user/userex/check/", true, call -> {
            String field = call.query.containsKey("email") ? "email" : "phone";
            String value = call.param(field);
            if (value == null || value.trim().isEmpty()) {
                return error(400, "40000", "email or phone is required");
            }
            int count = 0;
            for (JsonElement e : s.data().getAsJsonArray("users")) {
                if (value.trim().equalsIgnoreCase(str(e.getAsJsonObject(), field))) {
                    count++;
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", count);
            return ok(reply);
        });

        // The user's own record with the organization and further attributes; PUT edits it.
        s.on("GET", "v1/user/account/flat/(\\w+)/", true, call -> {
            if (!call.match.group(1).equals(str(call.user, "ue_id"))) {
                return error(403, "40300", "not your record");
            }
            return ok(flat(s, call.user));
        });
        s.on("PUT", "v1/user/account/flat/(\\w+)/", true, call -> {
            if (!call.match.group(1).equals(str(call.user, "ue_id"))) {
                return error(403, "40300", "not your record");
            }
            JsonObject body = call.json();
            if (body.has("email")) {
                String email = str(body, "email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return error(400, "40001", "email invalid");
                }
                if (takenByOther(s, call.user, "email", email)) {
                    return error(400, "40002", "email already used");
                }
                call.user.addProperty("email", email);
            }
            if (body.has("phone")) {
                String phone = str(body, "phone").trim();
                if (!phone.matches("1\\d{10}")) {
                    return error(400, "40001", "phone invalid");
                }
                if (takenByOther(s, call.user, "phone", phone)) {
                    return error(400, "40002", "phone already used");
                }
                call.user.addProperty("phone", phone);
            }
            if (body.has("real_name")) {
                String name = str(body, "real_name").trim();
                if (name.isEmpty() || name.length() > 10) {
                    return error(400, "40001", "real_name must have 1 to 10 characters");
                }
                call.user.addProperty("real_name", name);
            }
            return ok(flat(s, call.user));
        });

        // Settings, camp: the company's camps; POST current_org picks the user's camp.
        s.on("GET", "custom/company/camps/", true, call -> {
            return ok(BackendServer.page(call, camps(s, call.user)));
        });
        s.on("POST", "custom/company/camps/", true, call -> {
            String org = call.param("current_org");
            for (JsonElement e : camps(s, call.user)) {
                JsonObject camp = e.getAsJsonObject();
                if (str(camp, "id").equals(org)) {
                    s.data().getAsJsonObject("main_camp_choices").addProperty(str(call.user, "username"), org);
                    JsonObject d = new JsonObject();
                    d.addProperty("current_org", org);
                    d.addProperty("name", str(camp, "name"));
                    d.add("skin_id", camp.get("skin_id"));
                    return detail(d);
                }
            }
            return error(400, "40001", "no such camp: " + org);
        });

        // The company's profile (the dashboard reads the service phone).
        s.on("GET", "v1/company/profile/", true, call -> {
            JsonObject profile = s.data().getAsJsonObject("main_company_profiles")
                    .getAsJsonObject(str(call.user, "company_id"));
            if (profile == null) {
                return error(404, "40400", "no profile");
            }
            return detail(profile.deepCopy());
        });

        // Home and GEI page: the user's GEI figures.
        s.on("GET", "v2/statistic/gei/", true, call -> {
            JsonObject gei = s.data().getAsJsonObject("main_gei").getAsJsonObject(str(call.user, "ue_id"));
            if (gei == null) {
                return error(404, "40400", "no GEI yet");
            }
            return detail(gei.deepCopy());
        });

        // The manager's dashboard of the company.
        s.on("GET", "v3/statistic/boss-dashboard/", true, call -> {
            if (!"manager".equals(str(call.user, "role"))) {
                return error(403, "40300", "managers only");
            }
            JsonObject dash = s.data().getAsJsonObject("main_dashboards")
                    .getAsJsonObject(str(call.user, "company_id"));
            if (dash == null) {
                return error(404, "40400", "no dashboard");
            }
            return detail(dash.deepCopy());
        });

        // Home search: titles containing the words, 'count' a page; later pages come as "detail".
        s.on("GET", "v2/search/zhiliao/", true, call -> {
            // The Zhiliao search screens ask for questions only.
            if ("plane".equals(call.param("type"))) {
                return NewsEndpoints.searchQuestions(s, call);
            }
            String q = call.param("q") == null ? "" : call.param("q").trim().toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            if (!q.isEmpty()) {
                for (JsonElement e : s.data().getAsJsonArray("main_search_items")) {
                    if (str(e.getAsJsonObject(), "title").toLowerCase(Locale.ROOT).contains(q)) {
                        found.add(e.deepCopy());
                    }
                }
            }
            JsonObject page = BackendServer.page(call, found);
            int count = Math.max(1, call.intParam("count", 10));
            int number = Math.max(1, call.intParam("page", 1));
            if (!page.get("next").isJsonNull()) {
                page.addProperty("next", s.host("v2") + "search/zhiliao/?q="
                        + URLEncoder.encode(q, "UTF-8") + "&count=" + count + "&page=" + (number + 1));
            }
            if (number > 1) {
                page.addProperty("code", 0);
                page.add("detail", page.remove("results"));
            }
            return ok(page);
        });
    }

    private static JsonObject userEx(JsonObject user) {
        JsonObject o = Endpoints.publicUser(user);
        o.addProperty("id", str(user, "ue_id"));
        return o;
    }

    private static JsonObject flat(BackendServer s, JsonObject user) {
        JsonObject o = userEx(user);
        JsonObject profile = s.data().getAsJsonObject("main_user_profiles").getAsJsonObject(str(user, "ue_id"));
        o.addProperty("organization", profile == null ? "" : str(profile, "organization"));
        o.add("attributes", profile == null ? new JsonArray() : profile.getAsJsonArray("attributes").deepCopy());
        return o;
    }

    private static boolean takenByOther(BackendServer s, JsonObject me, String field, String value) {
        for (JsonElement e : s.data().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u != me && value.equalsIgnoreCase(str(u, field))) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray camps(BackendServer s, JsonObject user) {
        JsonArray camps = s.data().getAsJsonObject("main_company_camps").getAsJsonArray(str(user, "company_id"));
        return camps == null ? new JsonArray() : camps;
    }

    private static boolean uploadTokenKnown(BackendServer s, String token) {
        for (JsonElement e : s.data().getAsJsonArray("main_upload_tokens")) {
            if (str(e.getAsJsonObject(), "token").equals(token)) {
                return true;
            }
        }
        return false;
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8).trim();
    }

    /** Splits a multipart/form-data body into its named parts (and their content types). */
    private static boolean parseMultipart(BackendServer.Call call, Map<String, byte[]> parts,
            Map<String, String> types) {
        String type = call.headers.get("content-type");
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return false;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char and back, so the file bytes survive the split.
        String body = new String(call.raw, StandardCharsets.ISO_8859_1);
        int at = body.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (body.startsWith("--", start)) {
                break;
            }
            int headEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + boundary, headEnd);
            if (headEnd < 0 || next < 0) {
                return false;
            }
            String head = body.substring(start, headEnd);
            String name = null;
            String partType = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    int n = line.indexOf("name=\"");
                    if (n >= 0) {
                        name = line.substring(n + 6, line.indexOf('"', n + 6));
                    }
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (name != null) {
                parts.put(name, body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                if (partType != null) {
                    types.put(name, partType);
                }
            }
            at = next + 2;
        }
        return !parts.isEmpty();
    }
}
