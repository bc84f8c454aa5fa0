/*
 * The backend stand-in's endpoints (see BackendServer), each written in the form that the
 * app's screens send and parse.
 */
package backend;

import static backend.BackendServer.detail;
import static backend.BackendServer.error;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Endpoints {

    private Endpoints() {
    }

    static void register(final BackendServer s) {
        AccountEndpoints.register(s);
        MainEndpoints.register(s);
        LearningEndpoints.register(s);
        NewsEndpoints.register(s);
        MidhEndpoints.register(s);
        AdminEndpoints.register(s);
        VariantEndpoints.register(s);
        OldEndpoints.register(s);
        // BaseLoginPager and the other login pages: the password comes in the protocol's
        // Blowfish form, keyed with the user name and the page's salt.
        s.on("POST", "v1/user/login/", false, call -> {
            JsonObject body = call.json();
            JsonObject user = findUser(s, str(body, "username"), str(body, "domain"));
            if (user == null || !passwordMatches(s, user, str(body, "password"))) {
                return error(400, "40001", "username or password wrong");
            }
            JsonObject reply = publicUser(user);
            reply.addProperty("token", s.issueToken(user));
            return ok(reply);
        });
        // The splash's token check.
        s.on("GET", "v1/user/login/token/", true, call -> {
            JsonObject reply = publicUser(call.user);
            reply.addProperty("token", BackendServer.tokenOf(call));
            return detail(reply);
        });
        // SettingMainView's logout: the token ends, and the device it names gets no more pushes.
        s.on("POST", "v1/user/logout/", true, call -> {
            s.revokeToken(BackendServer.tokenOf(call));
            String device = str(call.json(), "device");
            java.util.Iterator<JsonElement> it = s.data().getAsJsonArray("devices").iterator();
            while (it.hasNext()) {
                if (device.equals(str(it.next().getAsJsonObject(), "id"))) {
                    it.remove();
                }
            }
            return detail(new JsonObject());
        });
        // Device report after login.
        s.on("POST", "v1/notification/client/", true, call -> {
            JsonObject device = call.json();
            JsonArray devices = s.data().getAsJsonArray("devices");
            device.addProperty("id", String.valueOf(devices.size() + 1));
            device.addProperty("user", str(call.user, "username"));
            devices.add(device);
            return detail(device);
        });
    }

    static JsonObject findUser(BackendServer s, String username, String domain) {
        for (JsonElement e : s.data().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "username").equals(username)
                    && (domain == null || domain.isEmpty() || str(u, "domain").equals(domain))) {
                return u;
            }
        }
        return null;
    }

    /** The stored password against the sent one, decrypted with each login page's salt. */
    static boolean passwordMatches(BackendServer s, JsonObject user, String sent) {
        if (sent == null || sent.isEmpty()) {
            return false;
        }
        JsonArray salts = s.data().getAsJsonArray("salts").deepCopy();
        if (s.data().has("old_salts")) {
            // The older login pages (LoginTools) key the password with their own salt.
            salts.addAll(s.data().getAsJsonArray("old_salts"));
        }
        for (JsonElement salt : salts) {
            String plain = decrypt(str(user, "username") + salt.getAsString(), sent);
            if (str(user, "password").equals(plain)) {
                return true;
            }
        }
        return false;
    }

    /** The protocol's password form: Blowfish/ECB/PKCS5 with the key's UTF-8 bytes, Base64. */
    static String decrypt(String key, String cipherText) {
        try {
            byte[] k = key.getBytes(StandardCharsets.UTF_8);
            // Blowfish takes at most 56 key bytes; the app cuts longer keys the same way.
            Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOf(k, Math.min(k.length, 56)), "Blowfish"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static JsonObject publicUser(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        return o;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
