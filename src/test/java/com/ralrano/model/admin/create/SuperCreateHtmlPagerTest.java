/*
 * Covers the light-app flow, where the page address is chosen through a library picker and its
 * search screen. setUp walks that chain: the address fragment opens the library pager, the library
 * opens search, and clicking a result row finishes search. The library's result is then delivered
 * to the creation pager, which fills the address field. The publish test previews the page in a
 * web view, moves to the second step, picks a receiver and publishes, then checks that a new
 * library material was stored under the light app's title and linked from the task. The
 * blank-title test checks that nothing is posted to the material endpoint.
 */
package com.ralrano.model.admin.create;

import static com.ralrano.model.admin.AdminTestSupport.clickPositive;
import static com.ralrano.model.admin.AdminTestSupport.clickRow;
import static com.ralrano.model.admin.AdminTestSupport.createFromAdminHome;
import static com.ralrano.model.admin.AdminTestSupport.deliverResult;
import static com.ralrano.model.admin.AdminTestSupport.dialogWith;
import static com.ralrano.model.admin.AdminTestSupport.learnerTaskTitles;
import static com.ralrano.model.admin.AdminTestSupport.logInManager;
import static com.ralrano.model.admin.AdminTestSupport.openStarted;
import static com.ralrano.model.admin.AdminTestSupport.pickMember;
import static com.ralrano.model.admin.AdminTestSupport.publishedTask;
import static com.ralrano.model.admin.AdminTestSupport.step;
import static com.ralrano.model.admin.AdminTestSupport.tap;
import static com.ralrano.model.admin.AdminTestSupport.type;
import static com.ralrano.testing.AppTestSupport.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Creating an HTML light app from the admin home: a library page found by search, preview, publish. */
@RunWith(RobolectricTestRunner.class)
public class SuperCreateHtmlPagerTest {

    /**
     * The address that the search result resolves to; both the address field and the stored
     * material are compared against it.
     */
    private static final String PAGE = "http://pages.midh.example/etiquette.html";

    private BackendServer server;
    private SuperCreateHtmlPager pager;
    /**
     * First-step view, kept because both tests tap its title-bar button and the publish test reads
     * and previews its address.
     */
    private View address;

    @Before
    public void setUp() {
        server = backend();
        logInManager(server);
        pager = createFromAdminHome(R.id.create_entry_lightapp, SuperCreateHtmlPager.class);
        address = step(pager, SuperCreateHtmlFragment1.class);
        tap(address.findViewById(R.id.select_from_matrial_btn));
        SuperCreateAddHtmlMatrialPager library = openStarted(pager, SuperCreateAddHtmlMatrialPager.class);
        tap(library, R.id.titlebar_right_btn);
        SuperCreateHtmlSearchPager search = openStarted(library, SuperCreateHtmlSearchPager.class);
        type(search.getWindow().getDecorView(), R.id.titlebar_input_edit, "etiquette");
        tap(search, R.id.titlebar_right_btn);
        clickRow((ListView) search.findViewById(R.id.matrial_list), "Service etiquette page");
        // Clicking a search result closes the search screen by itself; only the library's result
        // has to be delivered by hand.
        assertTrue(search.isFinishing());
        // Search's choice travels through the library, so the result is delivered from the library
        // to the pager.
        deliverResult(pager, library);
    }

    @Test
    public void publishesALightAppAliceThenSeesInHerTasks() throws Exception {
        assertEquals(PAGE, ((TextView) address.findViewById(R.id.html_url_edit)).getText().toString());
        tap(address.findViewById(R.id.html_preview_btn));
        SuperCreateHtmlSeePager see = openStarted(pager, SuperCreateHtmlSeePager.class);
        // The web view is fetched as the container's first child rather than by id.
        WebView web = (WebView) ((ViewGroup) see.findViewById(R.id.html_content_container)).getChildAt(0);
        // The page is opened with the viewer's token added.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PAGE + "?token="));

        // Leaving the address step for the title and receiver step.
        tap(address.findViewById(R.id.titlebar_right_btn));
        View publish = step(pager, SuperCreateHtmlFragment2.class);
        type(publish, R.id.create_title_edit, "Etiquette refresher");
        tap(publish.findViewById(R.id.create_sendto_btn));
        pickMember(pager, "Alice Wang");
        tap(publish.findViewById(R.id.create_push_btn));
        clickPositive(dialogWith(pager.getString(ralrano.core.R.string.plantask_publish_success)));
        assertTrue(pager.isFinishing());

        // The page was put in the library once more, under the light app's title, and published.
        JsonObject content = publishedTask(server, "Etiquette refresher").getAsJsonObject("content");
        // Scans every stored material for the one whose id, compared as strings, equals the task's
        // material_id; if several match, the last one wins.
        JsonObject material = null;
        for (JsonElement e : server.data().getAsJsonArray("admin_materials")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(content.get("material_id").getAsString())) {
                material = e.getAsJsonObject();
            }
        }
        // The material carries the light app's title, not the library page's own name.
        assertEquals("Etiquette refresher", material.get("title").getAsString());
        assertEquals(PAGE, material.get("url").getAsString());
        assertTrue(learnerTaskTitles(server, "alice").contains("Etiquette refresher"));
    }

    @Test
    public void aBlankTitleIsRefusedBeforeAnythingIsSent() {
        tap(address.findViewById(R.id.titlebar_right_btn));
        View publish = step(pager, SuperCreateHtmlFragment2.class);
        type(publish, R.id.create_title_edit, " ");
        tap(publish.findViewById(R.id.create_sendto_btn));
        pickMember(pager, "Alice Wang");
        tap(publish.findViewById(R.id.create_push_btn));
        // Unlike the course, mobile task and notice flows, this toast has no type label in front.
        assertEquals(pager.getString(ralrano.core.R.string.super_title_empty), ShadowToast.getTextOfLatestToast());
        // A blank title stops the flow before the page is saved to the library again, so that save
        // happens only after validation.
        assertFalse(server.requests().toString().contains("POST /api/v1/material/"));
    }
}
