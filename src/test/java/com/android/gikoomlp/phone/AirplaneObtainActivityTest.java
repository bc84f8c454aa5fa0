package com.android.gikoomlp.phone;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.modules.AirPlaneGetEntity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The older Zhiliao question page, opened from an Intent as the older question list opened it.
 * The page is named by its class name while the pom still keeps it out of the build.
 */
@RunWith(RobolectricTestRunner.class)
public class AirplaneObtainActivityTest {

    /**
     * This name is resolved at run time by open(). If the class is absent, Class.forName throws
     * ClassNotFoundException and the test fails there.
     */
    private static final String PAGE = "com.android.gikoomlp.phone.AirplaneObtainActivity";
    /** AirplaneObtainActivity.AIR_PLANE_BUNDLE_DATA. */
    private static final String QUESTIONS = "air_flutter_plane";

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        JsonObject alice = server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        Preferences.putString("token", server.issueToken(alice));
        Preferences.putString("account_name", alice.get("account_name").getAsString());
    }

    @SuppressWarnings("unchecked")
    private Activity open(int question) throws Exception {
        // setup() runs the page through create, start and resume with the question Intent, so its
        // first requests begin before any assertion.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(PAGE), question(question)).setup().get();
    }

    /** The question as the older question list handed it over: the list's answer with one result. */
    private Intent question(int id) {
        for (JsonElement e : server.data().getAsJsonArray("old_zhiliao_planes")) {
            JsonObject plane = e.getAsJsonObject().deepCopy();
            if (plane.get("id").getAsInt() != id) {
                continue;
            }
            // The stored owner is a username. The page gets an owner_info object with five fields
            // of the matching user in its place; with no matching user, no owner_info is added.
            String owner = plane.remove("owner").getAsString();
            for (JsonElement u : server.data().getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                if (user.get("username").getAsString().equals(owner)) {
                    JsonObject info = new JsonObject();
                    for (String field : new String[] {"account_name", "real_name", "icon", "email", "phone"}) {
                        info.add(field, user.get(field));
                    }
                    plane.add("owner_info", info);
                }
            }
            JsonObject list = new JsonObject();
            JsonArray results = new JsonArray();
            results.add(plane);
            list.add("results", results);
            // Gson parses the one-result list into the page's entity type, and position 0 selects
            // that result.
            return new Intent().putExtra(QUESTIONS, new Gson().fromJson(list, AirPlaneGetEntity.class))
                    .putExtra("position", 0);
        }
        // This is reached only when no stored question has this id.
        throw new IllegalArgumentException("no question " + id);
    }

    private boolean follows(String user, int plane) {
        for (JsonElement e : server.data().getAsJsonArray("old_zhiliao_aprons")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("plane").getAsInt() == plane && user.equals(a.get("user").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static void waitForText(final Activity page, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(text);
            }
        });
    }

    private static String lastAnswer(Activity page) {
        ListAdapter list = ((PullToRefreshListView) page.findViewById(R.id.airplane_list)).getRefreshableView().getAdapter();
        // The list has the question above and the paging footer below its answers.
        return ((ZhiliaoReplyEntity.ReplyResults) list.getItem(list.getCount() - 2)).getContent();
    }

    @Test
    public void questionPageShowsTheAnswersAndAnAnswerFollowsTheQuestion() throws Exception {
        final Activity page = open(301);
        waitForText(page, "Every two years, whatever the mileage.");
        String screen = screenText(page.getWindow().getDecorView());
        assertTrue(screen.contains("Bob Li"));
        assertTrue(screen.contains("How often should brake fluid be changed on the hybrid model?"));
        // The question has one stored answer, so the title uses the singular count string with 1.
        assertEquals(page.getString(ralrano.core.R.string.zhiliao_replycount_single, 1),
                ((TextView) page.findViewById(R.id.airplane_title_txt)).getText().toString());

        page.findViewById(R.id.airplane_add_reply).performClick();
        ((TextView) page.findViewById(R.id.airplane_reply_eidt)).setText("We change it with the two-year service.");
        page.findViewById(R.id.airplane_reply_submit).performClick();
        // The plural count with 2 shows the answer was accepted and the list reloaded.
        waitForText(page, page.getString(ralrano.core.R.string.zhiliao_replycount_mult, 2));
        assertEquals("", ((TextView) page.findViewById(R.id.airplane_reply_eidt)).getText().toString());
        assertEquals("We change it with the two-year service.", lastAnswer(page));
        final TextView attention = (TextView) page.findViewById(R.id.airplane_attention_txt);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getString(ralrano.core.R.string.zhiliao_cancel_attention).equals(attention.getText().toString());
            }
        });
        assertTrue(follows("alice", 301));

        // Following again is cancelled with the follow's id.
        page.findViewById(R.id.airplane_add_attention).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getString(ralrano.core.R.string.zhiliao_add_attention).equals(attention.getText().toString());
            }
        });
        assertFalse(follows("alice", 301));
    }

    @Test
    public void questionPageSendsNoEmptyAnswer() throws Exception {
        Activity page = open(301);
        waitForText(page, "Every two years, whatever the mileage.");
        page.findViewById(R.id.airplane_add_reply).performClick();
        // Submitting with the box left empty must only show the toast. The request log is checked
        // for the answer POST line to show nothing was sent.
        page.findViewById(R.id.airplane_reply_submit).performClick();
        assertEquals(page.getString(ralrano.core.R.string.zhiliao_reply_nocontent), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().contains("POST /api/v1/social/plane/discuss/"));
    }
}
