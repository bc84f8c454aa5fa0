/*
 * The backend stand-in's endpoints for the MIDH home tiles, detail pages, rank, achievements and honours (see BackendServer).
 */
package backend;

import static backend.BackendServer.detail;
import static backend.BackendServer.error;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class MidhEndpoints {

    private MidhEndpoints() {
    }

    /** The achievement pages that are stored as they are (path and key alike). */
    private static final String[] STORED_PAGES = {"maintain", "course", "apply", "praise", "plane", "red_flower"};

    static void register(final BackendServer s) {
        // The login-count report (main screen on open, tiles, return from the home key): one record
        // per call, counted by the login page of the achievements.
        s.on("GET", "v1/active-users/login_record/", true, call -> {
            JsonObject record = new JsonObject();
            record.addProperty("user", Endpoints.str(call.user, "username"));
            record.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            JsonObject reply = new JsonObject();
            // reports come in on the server's threads at once (home opened, tile tapped)
            synchronized (s) {
                s.data().getAsJsonArray("midh_login_records").add(record);
                reply.addProperty("login_number", loginsOf(s, call.user, thisMonth()));
            }
            return detail(reply);
        });

        // Achievement page 0: the profile card; its credit is the one the rank shows.
        s.on("GET", "v1/performance/userinfo/", true, call -> {
            JsonObject perf = performanceOf(s, call.user);
            if (perf == null) {
                return error(404, "40401", "no performance data for this user");
            }
            JsonObject reply = perf.getAsJsonObject("userinfo").deepCopy();
            JsonObject credit = creditOf(s, Endpoints.str(call.user, "username"));
            reply.addProperty("credit", credit == null ? 0 : credit.get("total_credit").getAsInt());
            reply.addProperty("red_flower_count", perf.getAsJsonObject("red_flower").get("red_flower").getAsInt());
            return ok(reply);
        });

        // Page 1: logins this month, in all, and the members' average.
        s.on("GET", "v1/performance/login/", true, call -> {
            JsonObject perf = performanceOf(s, call.user);
            if (perf == null) {
                return error(404, "40401", "no performance data for this user");
            }
            JsonArray members = s.data().getAsJsonArray("midh_credits");
            int all = 0;
            for (JsonElement m : members) {
                all += loginsOf(s, m.getAsJsonObject(), "");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("login_number", loginsOf(s, call.user, thisMonth()));
            reply.addProperty("login_number_aggregate", loginsOf(s, call.user, ""));
            reply.addProperty("avg_login_num", members.size() == 0 ? 0 : Math.round((float) all / members.size()));
            reply.add("performance", perf.getAsJsonObject("login").get("performance"));
            return ok(reply);
        });

        // Page 4: the customers' verdicts, counted from the stored bills.
        s.on("GET", "v1/performance/satisfcation/", true, call -> {
            JsonObject perf = performanceOf(s, call.user);
            if (perf == null) {
                return error(404, "40401", "no performance data for this user");
            }
            int good = billsOf(s, call.user, 1).size();
            int bad = billsOf(s, call.user, 0).size();
            JsonObject reply = perf.getAsJsonObject("satisfcation").deepCopy();
            reply.addProperty("bill_count", good + bad);
            reply.addProperty("bill_good_ratio", good + bad == 0 ? 0.0 : (double) good / (good + bad));
            reply.addProperty("bill_bad_ratio", good + bad == 0 ? 0.0 : (double) bad / (good + bad));
            return ok(reply);
        });

        // The verdict lists of the detail dialog (is_good 1 or 0), paged with next as a full URL.
        s.on("GET", "v1/performance/bill/", true, call -> {
            String isGood = call.param("is_good");
            if (!"0".equals(isGood) && !"1".equals(isGood)) {
                return error(400, "40002", "is_good must be 0 or 1");
            }
            JsonObject page = BackendServer.page(call, billsOf(s, call.user, Integer.parseInt(isGood)));
            if (!page.get("next").isJsonNull()) {
                page.addProperty("next", "http://" + call.headers.get("host") + call.path + "?is_good=" + isGood
                        + "&count=" + call.intParam("count", 10) + "&page=" + page.get("next").getAsString());
            }
            return ok(page);
        });

        for (final String p : STORED_PAGES) {
            s.on("GET", "v1/performance/" + p + "/", true, call -> {
                JsonObject perf = performanceOf(s, call.user);
                if (perf == null) {
                    return error(404, "40401", "no performance data for this user");
                }
                return ok(perf.getAsJsonObject(p));
            });
        }

        // Page 2: the service ranks, among all members of the company.
        s.on("GET", "v1/performance/service/", true, call -> {
            JsonObject perf = performanceOf(s, call.user);
            if (perf == null) {
                return error(404, "40401", "no performance data for this user");
            }
            JsonObject reply = perf.getAsJsonObject("service").deepCopy();
            reply.addProperty("total_member_count", s.data().getAsJsonArray("midh_credits").size());
            return ok(reply);
        });

        // The credit rank: every member by credit, the caller's credit and place.
        s.on("GET", "custom/user/midh/credit/rank/", true, call -> {
            List<JsonObject> members = new ArrayList<JsonObject>();
            for (JsonElement m : s.data().getAsJsonArray("midh_credits")) {
                members.add(m.getAsJsonObject());
            }
            Collections.sort(members, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return b.get("total_credit").getAsInt() - a.get("total_credit").getAsInt();
                }
            });
            JsonArray rankings = new JsonArray();
            int myRank = 0;
            int myCredit = 0;
            for (JsonObject m : members) {
                JsonObject row = m.deepCopy();
                row.remove("username");
                rankings.add(row);
                if (Endpoints.str(m, "username").equals(Endpoints.str(call.user, "username"))) {
                    myRank = rankings.size();
                    myCredit = m.get("total_credit").getAsInt();
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("total_credit", myCredit);
            reply.addProperty("my_credit_rank", myRank);
            reply.add("credit_rankings", rankings);
            return detail(reply);
        });
    }

    private static JsonObject performanceOf(BackendServer s, JsonObject user) {
        JsonElement e = s.data().getAsJsonObject("midh_performance").get(Endpoints.str(user, "username"));
        return e == null ? null : e.getAsJsonObject();
    }

    private static JsonObject creditOf(BackendServer s, String username) {
        for (JsonElement m : s.data().getAsJsonArray("midh_credits")) {
            if (Endpoints.str(m.getAsJsonObject(), "username").equals(username)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's bills of one kind, newest first, without the stored owner and kind. */
    private static JsonArray billsOf(BackendServer s, JsonObject user, int isGood) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : s.data().getAsJsonArray("midh_bills")) {
            JsonObject b = e.getAsJsonObject();
            if (Endpoints.str(b, "user").equals(Endpoints.str(user, "username")) && b.get("is_good").getAsInt() == isGood) {
                JsonObject row = b.deepCopy();
                row.remove("user");
                row.remove("is_good");
                found.add(row);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Endpoints.str(b, "date").compareTo(Endpoints.str(a, "date"));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject b : found) {
            out.add(b);
        }
        return out;
    }

    /** The user's login records whose time starts with the given prefix ("" for all). */
    private static int loginsOf(BackendServer s, JsonObject user, String timePrefix) {
        String name = Endpoints.str(user, "username");
        int n = 0;
        synchronized (s) {
            for (JsonElement e : s.data().getAsJsonArray("midh_login_records")) {
                JsonObject r = e.getAsJsonObject();
                if (Endpoints.str(r, "user").equals(name) && Endpoints.str(r, "time").startsWith(timePrefix)) {
                    n++;
                }
            }
        }
        return n;
    }

    private static String thisMonth() {
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
    }
}
