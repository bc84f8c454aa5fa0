/*
 * The backend stand-in's endpoints that only the older-version screens call (see BackendServer).
 * Data: stubs/server/data/old.json (the keys starting with old_). The older screens' other calls go to paths that current
 * screens share (login, news, the MIDH credit rank, the task ratio) and are answered there.
 */
package backend;

import static backend.BackendServer.error;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

final class OldEndpoints {

    private OldEndpoints() {
    }

    static void register(final BackendServer s) {
        // FORNET_ConsigneeAddressPager: the user's delivery address, as a one-row list.
        s.on("GET", "v1/trade/invoice/", true, call -> {
            JsonArray mine = new JsonArray();
            JsonObject address = addressOf(s, call.user);
            if (address != null) {
                mine.add(addressView(address));
            }
            return ok(BackendServer.page(call, mine));
        });
        // ... and its change: every field is required, the phone is a mobile number and the postal
        // code six digits, as the page checks before it sends.
        s.on("POST", "v1/trade/invoice/", true, call -> {
            JsonObject body = call.json();
            String receiver = Endpoints.str(body, "receiver").trim();
            String phone = Endpoints.str(body, "phone").trim();
            String postalcode = Endpoints.str(body, "postalcode").trim();
            String address = Endpoints.str(body, "address").trim();
            if (receiver.isEmpty() || phone.isEmpty() || postalcode.isEmpty() || address.isEmpty()) {
                return error(400, "40001", "receiver, phone, postalcode and address are required");
            }
            if (!phone.matches("1[3-9]\\d{9}")) {
                return error(400, "40002", "phone is not a mobile number");
            }
            if (!postalcode.matches("[1-9]\\d{5}")) {
                return error(400, "40003", "postalcode must be six digits");
            }
            JsonObject record = addressOf(s, call.user);
            if (record == null) {
                record = new JsonObject();
                record.addProperty("user", Endpoints.str(call.user, "username"));
                s.data().getAsJsonArray("old_invoices").add(record);
            }
            record.addProperty("receiver", receiver);
            record.addProperty("phone", phone);
            record.addProperty("postalcode", postalcode);
            record.addProperty("address", address);
            return new BackendServer.Reply(201, addressView(record));
        });
        // AirplaneObtainActivity, the older Zhiliao question page on the v1 API: the answers to a
        // question, oldest first, paged as the page asks.
        s.on("GET", "v1/social/plane/discuss/", true, call -> {
            JsonObject plane = findById(s, "old_zhiliao_planes", call.param("plane"));
            if (plane == null) {
                return error(404, "40400", "no such question");
            }
            JsonArray answers = new JsonArray();
            for (JsonElement e : s.data().getAsJsonArray("old_zhiliao_discusses")) {
                JsonObject d = e.getAsJsonObject();
                if (d.get("plane").getAsInt() == plane.get("id").getAsInt()) {
                    answers.add(discussView(s, d));
                }
            }
            return ok(BackendServer.page(call, answers));
        });
        // A new answer. Text with a word of the sensitive list is refused with code 40201 in an
        // answer the page reads as a success, as it expects.
        s.on("POST", "v1/social/plane/discuss/", true, call -> {
            JsonObject body = call.json();
            JsonObject plane = findById(s, "old_zhiliao_planes", Endpoints.str(body, "plane"));
            if (plane == null) {
                return error(404, "40400", "no such question");
            }
            String content = Endpoints.str(body, "content").trim();
            if (content.isEmpty()) {
                return error(400, "40001", "content is empty");
            }
            for (JsonElement w : s.data().getAsJsonArray("old_zhiliao_sensitive_words")) {
                if (content.toLowerCase().contains(w.getAsString().toLowerCase())) {
                    return error(200, "40201", "the answer contains a sensitive word");
                }
            }
            JsonArray discusses = s.data().getAsJsonArray("old_zhiliao_discusses");
            JsonObject d = new JsonObject();
            d.addProperty("id", nextId(discusses));
            d.addProperty("plane", plane.get("id").getAsInt());
            d.addProperty("owner", Endpoints.str(call.user, "username"));
            d.addProperty("content", content);
            d.addProperty("create_time", now());
            discusses.add(d);
            return new BackendServer.Reply(201, discussView(s, d));
        });
        // Following a question ("parking it on the apron"): the follow's id comes back, and the
        // user's existing follow when there is one.
        s.on("POST", "v1/social/plane/parking-apron/", true, call -> {
            JsonObject plane = findById(s, "old_zhiliao_planes", Endpoints.str(call.json(), "plane"));
            if (plane == null) {
                return error(404, "40400", "no such question");
            }
            String user = Endpoints.str(call.user, "username");
            JsonArray aprons = s.data().getAsJsonArray("old_zhiliao_aprons");
            for (JsonElement e : aprons) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("plane").getAsInt() == plane.get("id").getAsInt() && user.equals(Endpoints.str(a, "user"))) {
                    return ok(a);
                }
            }
            JsonObject a = new JsonObject();
            a.addProperty("id", nextId(aprons));
            a.addProperty("plane", plane.get("id").getAsInt());
            a.addProperty("user", user);
            aprons.add(a);
            return new BackendServer.Reply(201, a);
        });
        // ... and no longer following it: only the user's own follow can go.
        s.on("DELETE", "v1/social/plane/parking-apron/(\\d+)/", true, call -> {
            JsonObject a = findById(s, "old_zhiliao_aprons", call.match.group(1));
            if (a == null || !Endpoints.str(a, "user").equals(Endpoints.str(call.user, "username"))) {
                return error(404, "40400", "no such follow");
            }
            s.data().getAsJsonArray("old_zhiliao_aprons").remove(a);
            return new BackendServer.Reply(204, null);
        });
        // GikooPDFActivity: the page images of a document converted to images, fetched from the
        // document's "pre" address plus the page's file name (no token: image loaders send none).
        s.on("GET", "v1/pdf/pages/(.+)", false, call -> {
            JsonElement page = s.data().getAsJsonObject("old_pdf_pages").get(call.match.group(1));
            if (page == null) {
                return error(404, "40400", "no such page");
            }
            return new BackendServer.Reply(200, Base64.getDecoder().decode(page.getAsString()), "image/png");
        });
        // TestResultActivity (radar chart of the HUAWEI build): the user's scores in each
        // dimension of one exam result, beside the average of everyone's results of that exam.
        s.on("GET", "v1/quiz/examresult/radar/map/", true, call -> {
            String examId = call.param("exam_id");
            String usertaskId = call.param("usertask_id");
            if (examId == null || examId.isEmpty() || usertaskId == null || usertaskId.isEmpty()) {
                return error(400, "40001", "exam_id and usertask_id are required");
            }
            JsonObject mine = null;
            JsonArray ofExam = new JsonArray();
            for (JsonElement e : s.data().getAsJsonArray("old_exam_radar")) {
                JsonObject r = e.getAsJsonObject();
                if (!examId.equals(Endpoints.str(r, "exam_id"))) {
                    continue;
                }
                ofExam.add(r);
                if (usertaskId.equals(Endpoints.str(r, "usertask_id"))
                        && Endpoints.str(r, "user").equals(Endpoints.str(call.user, "username"))) {
                    mine = r;
                }
            }
            if (mine == null) {
                return error(404, "40400", "no such exam result");
            }
            JsonArray dimensions = new JsonArray();
            for (JsonElement d : mine.getAsJsonArray("dimensions")) {
                String name = Endpoints.str(d.getAsJsonObject(), "name");
                int sum = 0;
                int n = 0;
                for (JsonElement other : ofExam) {
                    for (JsonElement od : other.getAsJsonObject().getAsJsonArray("dimensions")) {
                        if (name.equals(Endpoints.str(od.getAsJsonObject(), "name"))) {
                            sum += od.getAsJsonObject().get("score").getAsInt();
                            n++;
                        }
                    }
                }
                JsonObject row = new JsonObject();
                row.addProperty("name", name);
                row.addProperty("score", d.getAsJsonObject().get("score").getAsInt());
                row.addProperty("average", n == 0 ? 0 : sum / n);
                dimensions.add(row);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("exam_id", examId);
            reply.addProperty("usertask_id", usertaskId);
            reply.add("dimensions", dimensions);
            return ok(reply);
        });
    }

    /** An answer as the page shows it: text, time and who wrote it. */
    private static JsonObject discussView(BackendServer s, JsonObject d) {
        JsonObject view = new JsonObject();
        view.addProperty("id", d.get("id").getAsInt());
        view.addProperty("plane", d.get("plane").getAsInt());
        view.addProperty("content", Endpoints.str(d, "content"));
        view.addProperty("create_time", Endpoints.str(d, "create_time"));
        JsonObject owner = new JsonObject();
        JsonObject u = Endpoints.findUser(s, Endpoints.str(d, "owner"), null);
        owner.addProperty("account_name", u == null ? Endpoints.str(d, "owner") : Endpoints.str(u, "account_name"));
        owner.addProperty("real_name", u == null ? "" : Endpoints.str(u, "real_name"));
        owner.addProperty("icon", u == null ? "" : Endpoints.str(u, "icon"));
        view.add("owner_info", owner);
        return view;
    }

    private static JsonObject findById(BackendServer s, String key, String id) {
        for (JsonElement e : s.data().getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            if (id != null && Endpoints.str(o, "id").equals(id.trim())) {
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

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    }

    private static JsonObject addressOf(BackendServer s, JsonObject user) {
        for (JsonElement e : s.data().getAsJsonArray("old_invoices")) {
            JsonObject a = e.getAsJsonObject();
            if (Endpoints.str(a, "user").equals(Endpoints.str(user, "username"))) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject addressView(JsonObject a) {
        JsonObject view = a.deepCopy();
        view.remove("user");
        return view;
    }
}
