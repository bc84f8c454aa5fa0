package com.ralrano.testing;

import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.utils.LoginTools;

import org.json.JSONObject;

import ralrano.core.component.BadgeView;

/** What the main screen tests share: a logged-in user and the badge of a menu icon. */
public final class MainTestSupport {

    private MainTestSupport() {
    }

    /** Stores the user and a fresh token the way a successful login does; returns the user. */
    public static JsonObject logIn(BackendServer server, String username) {
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (username.equals(user.get("username").getAsString())) {
                try {
                    // The reply is parsed from the user's JSON text, so removing the password
                    // changes only the copy and never server.data().
                    JSONObject reply = new JSONObject(user.toString());
                    reply.remove("password");
                    reply.put("token", server.issueToken(user));
                    LoginTools.saveUserInfoOnLoginSuccessed(reply, username,
                            user.get("password").getAsString(), user.get("domain").getAsString());
                } catch (Exception ex) {
                    // Checked JSON or save failures are rethrown unchecked so callers need no
                    // throws clause.
                    throw new IllegalStateException(ex);
                }
                return user;
            }
        }
        // Reached only when no stored user has exactly this name; the match is case-sensitive.
        throw new IllegalArgumentException("no user " + username);
    }

    /** The badge shown on a view, or null when it has none. */
    public static BadgeView badgeOf(View target) {
        // Precondition: target must sit in a ViewGroup, or the cast or the loop fails.
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // The first BadgeView child wins if a parent holds several.
            if (parent.getChildAt(i) instanceof BadgeView) {
                return (BadgeView) parent.getChildAt(i);
            }
        }
        return null;
    }
}
