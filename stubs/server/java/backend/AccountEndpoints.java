/*
 * The backend stand-in's endpoints for the account jobs: register, find and change password, quick experience, custom and Starbucks logins, log out (see BackendServer).
 * The logins of every page and the logout are served by Endpoints (the login tries each page's salt).
 * Codes and new passwords that a real server would send by SMS or mail go to "account_outbox".
 */
package backend;

import static backend.BackendServer.detail;
import static backend.BackendServer.error;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Iterator;

final class AccountEndpoints {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountEndpoints() {
    }

    static void register(final BackendServer s) {
        // Find password (login pages and FindPasswordPager). Step 1 {account, domain} sends a code
        // to the account's phone (method 1) or mail (method 2) and says where; step 2 {code}
        // resets the password of the account the code was sent for and sends the new one there.
        s.on("POST", "v3/user/resetpasswd/", false, call -> {
            JsonObject body = call.json();
            if (body.has("code") && !body.has("account")) {
                return resetWithCode(s, Endpoints.str(body, "code"));
            }
            String account = Endpoints.str(body, "account");
            String domain = Endpoints.str(body, "domain");
            if (account.isEmpty() || domain.isEmpty()) {
                return error(400, "40000", "account and domain are required");
            }
            JsonObject user = Endpoints.findUser(s, account, domain);
            if (user == null) {
                return coded(40203, "account does not exist");
            }
            JsonObject where = addressOf(user);
            if (where == null) {
                return error(400, "40001", "no phone or email is linked to this account");
            }
            String code = digits(6);
            JsonArray codes = s.data().getAsJsonArray("account_codes");
            dropCodes(codes, "reset_password", account, domain);
            JsonObject entry = new JsonObject();
            entry.addProperty("purpose", "reset_password");
            entry.addProperty("account", account);
            entry.addProperty("domain", domain);
            entry.addProperty("code", code);
            codes.add(entry);
            send(s, Endpoints.str(where, "address"), "Your verification code is " + code, "code", code);
            return detail(where);
        });

        // Change password (ChangePasswordPager, SettingUserView): old and new in the protocol's
        // form, keyed with the account name and the page's salt.
        s.on("POST", "v1/user/new-password/", true, call -> {
            JsonObject body = call.json();
            JsonObject user = call.user;
            for (JsonElement salt : s.data().getAsJsonArray("salts")) {
                String key = Endpoints.str(user, "account_name") + salt.getAsString();
                String old = Endpoints.decrypt(key, Endpoints.str(body, "old"));
                if (old != null && old.equals(Endpoints.str(user, "password"))) {
                    String fresh = Endpoints.decrypt(key, Endpoints.str(body, "new"));
                    if (fresh == null || fresh.isEmpty()) {
                        return error(400, "40003", "the new password is empty");
                    }
                    user.addProperty("password", fresh);
                    user.addProperty("approved_status", 30);
                    return detail(new com.google.gson.JsonPrimitive("Success"));
                }
            }
            return error(400, "40002", "the old password is wrong");
        });

        // Quick experience (demo server): a trial account for a phone, whose password is the code
        // sent to the phone; ActivityQuickExperience logs in with it in the same domain.
        s.on("POST", "v2/user/register/trial/", false, call -> {
            JsonObject body = call.json();
            String phone = Endpoints.str(body, "phone");
            String domain = Endpoints.str(body, "domain");
            if (!phone.matches("1\\d{10}") || domain.isEmpty()) {
                return error(400, "40004", "a mobile number and a domain are required");
            }
            String code = digits(6);
            JsonObject user = Endpoints.findUser(s, phone, domain);
            if (user == null) {
                JsonArray users = s.data().getAsJsonArray("users");
                user = new JsonObject();
                user.addProperty("username", phone);
                user.addProperty("domain", domain);
                user.addProperty("company_id", "0");
                user.addProperty("company_name", domain);
                user.addProperty("u_id", String.valueOf(900 + users.size()));
                user.addProperty("ue_id", String.valueOf(9000 + users.size()));
                user.addProperty("account_name", phone);
                user.addProperty("nick_name", phone);
                user.addProperty("real_name", phone);
                user.addProperty("icon", "");
                user.addProperty("phone", phone);
                user.addProperty("email", "");
                user.addProperty("role", "learner");
                user.add("learner_permissions", new JsonArray());
                user.addProperty("approved_status", 30);
                users.add(user);
            }
            user.addProperty("password", code);
            send(s, phone, "Your trial code is " + code, "code", code);
            return detail(new JsonObject());
        });

        // Self-registration (MPSRegisterPager: name and phone; VW pages: phone or mail, org and
        // position). Stored as pending; a name already used in the domain is refused with 40206.
        s.on("POST", "custom/user/user-register/", false, call -> {
            JsonObject body = call.json();
            String username = Endpoints.str(body, "username");
            String domain = Endpoints.str(body, "domain");
            if (username.isEmpty() || domain.isEmpty()) {
                return error(400, "40000", "username and domain are required");
            }
            JsonArray registrations = s.data().getAsJsonArray("account_registrations");
            for (JsonElement e : registrations) {
                JsonObject r = e.getAsJsonObject();
                if (username.equals(Endpoints.str(r, "username")) && domain.equals(Endpoints.str(r, "domain"))) {
                    return coded(40206, "already registered");
                }
            }
            if (Endpoints.findUser(s, username, domain) != null) {
                return coded(40206, "already registered");
            }
            if (body.has("org_id")) {
                JsonObject tree = byDomain(s, "account_organizations", domain);
                if (tree == null || findNode(tree, body.get("org_id").getAsInt()) == null) {
                    return error(400, "40005", "no such organization");
                }
            }
            JsonObject registration = body.deepCopy();
            registration.addProperty("status", "pending");
            registrations.add(registration);
            return detail(registration);
        });

        // The VW registration's lookups, before any login: the domain's organisation tree
        // (markets with their organisations) and its position attribute.
        s.on("GET", "v1/company/organization/", false, call -> {
            JsonObject tree = byDomain(s, "account_organizations", call.param("domain"));
            return tree == null ? error(404, "40400", "no organizations for this domain") : ok(tree);
        });
        s.on("GET", "v1/user/attribute/", false, call -> {
            JsonObject attribute = byDomain(s, "account_attributes", call.param("domain"));
            return attribute == null ? error(404, "40400", "no attributes for this domain") : ok(attribute);
        });
    }

    private static BackendServer.Reply resetWithCode(BackendServer s, String code) {
        JsonArray codes = s.data().getAsJsonArray("account_codes");
        for (Iterator<JsonElement> it = codes.iterator(); it.hasNext(); ) {
            JsonObject entry = it.next().getAsJsonObject();
            if (!"reset_password".equals(Endpoints.str(entry, "purpose")) || code.isEmpty()
                    || !code.equals(Endpoints.str(entry, "code"))) {
                continue;
            }
            JsonObject user = Endpoints.findUser(s, Endpoints.str(entry, "account"), Endpoints.str(entry, "domain"));
            it.remove();
            if (user == null) {
                break;
            }
            JsonObject where = addressOf(user);
            String password = digits(8);
            user.addProperty("password", password);
            send(s, Endpoints.str(where, "address"), "Your new password is " + password, "password", password);
            return detail(where);
        }
        return coded(40308, "invalid verification code");
    }

    /** Where codes go: {"method": 1, "address": phone}, else {"method": 2, "address": email}. */
    private static JsonObject addressOf(JsonObject user) {
        JsonObject where = new JsonObject();
        if (!Endpoints.str(user, "phone").isEmpty()) {
            where.addProperty("method", 1);
            where.addProperty("address", Endpoints.str(user, "phone"));
        } else if (!Endpoints.str(user, "email").isEmpty()) {
            where.addProperty("method", 2);
            where.addProperty("address", Endpoints.str(user, "email"));
        } else {
            return null;
        }
        return where;
    }

    private static void dropCodes(JsonArray codes, String purpose, String account, String domain) {
        for (Iterator<JsonElement> it = codes.iterator(); it.hasNext(); ) {
            JsonObject e = it.next().getAsJsonObject();
            if (purpose.equals(Endpoints.str(e, "purpose")) && account.equals(Endpoints.str(e, "account"))
                    && domain.equals(Endpoints.str(e, "domain"))) {
                it.remove();
            }
        }
    }

    /** One message as SMS or mail would carry it, with its secret also as a field. */
    private static void send(BackendServer s, String to, String text, String field, String value) {
        JsonObject message = new JsonObject();
        message.addProperty("to", to);
        message.addProperty("text", text);
        message.addProperty(field, value);
        s.data().getAsJsonArray("account_outbox").add(message);
    }

    private static JsonObject byDomain(BackendServer s, String key, String domain) {
        JsonObject all = s.data().getAsJsonObject(key);
        JsonElement e = domain == null ? null : all.get(domain);
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    private static JsonObject findNode(JsonObject node, int id) {
        if (node.has("id") && node.get("id").getAsInt() == id) {
            return node;
        }
        JsonArray children = node.getAsJsonArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            JsonObject found = findNode(children.get(i).getAsJsonObject(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A 200 answer whose code the screens read in their success path. */
    private static BackendServer.Reply coded(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("detail", message);
        return ok(o);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
