package com.ralrano.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.MPSApplication;
import com.ralrano.cache.ACache;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.testing.AppTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import ralrano.core.utils.EncryptUtil;

@RunWith(RobolectricTestRunner.class)
/**
 * The shared helpers of com.ralrano.utils, .persistence and .cache at work in the app: the Volley
 * helper against the backend stand-in (success, the 401 and 404 status codes), the cache database
 * and file cache, the settings, the task converter, the text helpers and the upload.
 */
public class UtilsTest {

    @Test
    public void preferences() {
        Preferences.putString("k", "v");
        Preferences.putInt("i", 4);
        Preferences.putBoolean("b", true);
        assertEquals("v", Preferences.getString("k", null));
        assertEquals(4, Preferences.getInt("i", 0));
        assertTrue(Preferences.getBoolean("b", false));
        // getEditor writes the same store, so a removed key reads back as the default null.
        Preferences.getEditor().remove("k").commit();
        assertNull(Preferences.getString("k", null));
        // The plan preferences are a separate store with their own editor.
        Preferences.getPlanPreferences().edit().putBoolean("x1", true).commit();
        assertTrue(Preferences.getPlanPreferences().getBoolean("x1", false));
    }

    @Test
    public void volleyLoginTokenAndErrors() throws Exception {
        AppTestSupport.backend();
        final VolleyRequestHelper helper = MPSApplication.instance().getAppRequestHelper("t");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", "alice");
        // The password is sent encrypted through EncryptUtil, with a key built from the username
        // plus a fixed suffix.
        params.put("password", EncryptUtil.buildECBString("alice" + "ENCRYPT_KEY_PLACEHOLDER", "alice-pass-1"));
        params.put("domain", "midh");
        // Volley answers on its own schedule, so the callbacks fill these holders and waitUntil
        // polls until either is set.
        final AtomicReference<JSONObject> ok = new AtomicReference<JSONObject>();
        final AtomicReference<VolleyError> err = new AtomicReference<VolleyError>();
        helper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/login/", params, 5000, false,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject r) { ok.set(r); }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError e) { err.set(e); }
                });
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() { return ok.get() != null || err.get() != null; }
        });
        // err's text is the assertion message, so a failed login shows its cause.
        assertNull(String.valueOf(err.get()), err.get());
        String token = ok.get().optString("token");
        assertFalse(token.isEmpty());

        // no token saved yet -> 401 to the error listener with the status code
        final AtomicReference<VolleyError> err2 = new AtomicReference<VolleyError>();
        helper.getJSONObject4Get(AppConfig.getHost() + "user/login/token/", AppConfig.HTTP_TIMEOUT, true,
                new Response.Listener<JSONObject>() {
                    // Any body here fails the test, because the call is meant to be refused.
                    public void onResponse(JSONObject r) { fail("no token sent, yet " + r); }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError e) { err2.set(e); }
                });
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() { return err2.get() != null; }
        });
        assertNotNull(err2.get().networkResponse);
        assertEquals(401, err2.get().networkResponse.statusCode);
        assertTrue(new String(err2.get().networkResponse.data).contains("40100"));

        // with the token stored, the check passes
        Preferences.putString("token", token);
        final AtomicReference<JSONObject> ok3 = new AtomicReference<JSONObject>();
        helper.getJSONObject4Get(AppConfig.getHost() + "user/login/token/", AppConfig.HTTP_TIMEOUT, true,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject r) { ok3.set(r); }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError e) { fail("token check failed " + e); }
                });
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() { return ok3.get() != null; }
        });
        // The token check echoes the stored token back inside detail.
        assertEquals(token, ok3.get().optJSONObject("detail").optString("token"));

        // 404 reaches the error listener; string GET of an unknown path
        final AtomicReference<VolleyError> err4 = new AtomicReference<VolleyError>();
        helper.getStringObject4Get(AppConfig.getHost() + "nope/", 3000, true,
                new Response.Listener<String>() {
                    public void onResponse(String r) { fail(r); }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError e) { err4.set(e); }
                });
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() { return err4.get() != null; }
        });
        assertEquals(404, err4.get().networkResponse.statusCode);
        // Drops any requests of this helper that are still queued.
        helper.cancelRequest();
    }

    @Test
    public void cacheDb() throws Exception {
        CacheDBManager db = AppConfig.getDBManager();
        JSONObject page1 = new JSONObject("{\"previous\":null,\"results\":[{\"id\":1,\"title\":\"a\"},{\"id\":2,\"title\":\"b\"}]}");
        JSONObject page2 = new JSONObject("{\"previous\":\"x\",\"results\":[{\"id\":3,\"title\":\"c\"}]}");
        // page1 has previous null and page2 does not, so the second sync appends: three rows a, b,
        // c.
        db.syncT(page1, "u", "all");
        db.syncT(page2, "u", "all");
        // "1,5" is offset 1 and limit 5 over those three rows, which gives b and c; that is why
        // the size is 2 and the first title is b.
        List<LearnRecordEntity.Results> r = db.queryT("u", "all", "1,5");
        assertEquals(2, r.size());
        assertEquals("b", r.get(0).getTitle());
        // Updates only the row with id 2; in "0,10" it stays at index 1.
        db.singleSyncT(new JSONObject("{\"id\":2,\"title\":\"B\"}"), "u");
        assertEquals("B", db.queryT("u", "all", "0,10").get(1).getTitle());
        // Syncing page1 again leaves 2 rows, not 4: a page whose previous is null replaces the
        // list.
        db.syncT(page1, "u", "all");
        assertEquals(2, db.queryT("u", "all", "0,10").size());
        db.deleteT("u", "all");
        assertEquals(0, db.queryT("u", "all", "0,10").size());
        db.syncD("t", "c", "u", "{\"results\":[1]}");
        assertEquals(1, db.queryD("t", "c", "u").optJSONArray("results").length());
        // queryD is keyed by all three strings; an unknown key gives null.
        assertNull(db.queryD("t", "x", "u"));
        assertEquals(0, db.queryE().size());
        assertEquals(0, db.getAllJsonObjFromFavorite().size());
        db.syncR(page1, "u", "");
        // Of the two records synced from page1, removing id 1 leaves one.
        db.deleteRecordWithID("u", "1");
        assertEquals(1, db.queryR("u", "", "0,20").size());
    }

    @Test
    public void acache() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ACache cache = ACache.get(c);
        cache.put("o", new JSONObject("{\"a\":1}"));
        cache.put("a", new JSONArray("[1,2]"));
        cache.put("s", new ArrayList<String>(java.util.Arrays.asList("x")));
        assertEquals(1, ACache.get(c).getAsJSONObject("o").optInt("a"));
        assertEquals(2, ACache.get(c).getAsJSONArray("a").length());
        // The list is stored as a serialized object and read back with its toString form.
        assertEquals("[x]", String.valueOf(ACache.get(c).getAsObject("s")));
        assertNull(cache.getAsJSONObject("missing"));
        // Key a holds an array, so reading it as an object gives null and no exception.
        assertNull(cache.getAsJSONObject("a"));
    }

    @Test
    public void converterAndText() throws Exception {
        JSONObject page = new JSONObject("{\"count\":2,\"next\":null,\"results\":["
                + "{\"id\":5,\"title\":\"T\",\"type\":\"exam\",\"status\":2,\"ratio\":40,\"content\":{\"id\":9,\"name\":\"E\"}},"
                + "{\"id\":6,\"name\":\"Plan\",\"children\":[{\"id\":7,\"content_type\":\"course\",\"ratio\":100,\"content\":{\"content\":{\"title\":\"C\"}}},{\"id\":8,\"ratio\":0,\"content\":{\"type\":\"notice\",\"name\":\"N\"}}]}]}");
        // The first result is a single exam task; it is wrapped into a content array of one entry
        // carrying type exam and content id 9.
        JSONObject out = JSONDataConverter.convertTaskAndHistoryJson(page);
        JSONObject g0 = out.optJSONArray("results").optJSONObject(0);
        assertEquals("exam", g0.optJSONArray("content").optJSONObject(0).optString("type"));
        assertEquals("9", g0.optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id"));
        JSONObject g1 = out.optJSONArray("results").optJSONObject(1);
        assertEquals("Plan", g1.optString("title"));
        // The plan takes name as its title, and its ratio averages its children: (100 + 0) / 2 =
        // 50.
        assertEquals(50, g1.optInt("ratio"));
        assertEquals("course", g1.optJSONArray("content").optJSONObject(0).optString("type"));
        // The child type comes from content_type (course) or from the nested content's type
        // (notice).
        assertEquals("notice", g1.optJSONArray("content").optJSONObject(1).optString("type"));
        // The input's first result still holds an object, so the converter leaves its input
        // unchanged.
        assertFalse(page.optJSONArray("results").optJSONObject(0).opt("content") instanceof JSONArray);

        Context c = RuntimeEnvironment.getApplication();
        assertTrue(GKUtils.isInvalidURL("https://a.example.com/x?y=1"));
        assertFalse(GKUtils.isInvalidURL("hello"));
        assertTrue(GKUtils.containsEmoji("hi \uD83D\uDE00"));
        assertFalse(GKUtils.containsEmoji("你好abc"));
        // Each of the two CJK characters counts 2 and each ASCII letter 1: 2×2 + 3 = 7.
        assertEquals(7, GKUtils.getStringLength("你好abc"));
        assertEquals("2015-03-04", GKUtils.getFormatDate(c, "2015-03-04T10:11:12Z"));
        java.util.Calendar fiveMinutesAgo = java.util.Calendar.getInstance();
        fiveMinutesAgo.add(java.util.Calendar.MINUTE, -5);
        // Runs only when five minutes ago is still today, so a run just after midnight skips the
        // minutes-ago check.
        if (fiveMinutesAgo.get(java.util.Calendar.DAY_OF_YEAR)
                == java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)) {
            assertEquals(c.getString(com.gikoomlp.phone.midh.R.string.utils_time_minutes_ago, 5),
                    GKUtils.getFormatDate(c, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(fiveMinutesAgo.getTime())));
        }
        // Today's date gives 0 days and a time one day (86400000 ms) back gives -1.
        assertEquals(0, GeneralTools.getExpiredLeftDays(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        assertEquals(-1, GeneralTools.getExpiredLeftDays(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - 86400000L))));
        assertTrue(GeneralTools.checkPhoneNumber("13800000001"));
        assertTrue(GeneralTools.isEmailFormat("a.b@c.example"));
        assertEquals("05", GeneralTools.intTo2String(5));
        assertTrue(GeneralTools.isAnyEmpty("a", ""));
        assertEquals("1.0", GeneralTools.getVersion(c));
        android.widget.TextView tv = new android.widget.TextView(c);
        GeneralTools.showDefaultHeader(tv, "alice", true);
        // The default header shows the name's first letter in upper case: alice gives A.
        assertEquals("A", tv.getText().toString());
        QuestionEntity q = GeneralTools.getJsontoQuestionEntity(new JSONObject("{\"id\":3,\"text\":\"Q\",\"score\":5,\"material\":[{\"category\":3,\"id\":1,\"url\":\"u\"}]}"));
        assertEquals("3", q.get_QuesitonID());
        assertEquals(1, q.getQuestionImages().size());
        q.setImageUrls(new ArrayList<QuestionEntity.imageUrl>());
        // imageUrl is an inner class, so it is built through the q instance.
        q.getImageUrls().add(q.new imageUrl("x"));
        // serializable round trip
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The round trip needs QuestionEntity and its inner imageUrl to be serializable, and the
        // added URL must come back.
        new java.io.ObjectOutputStream(bo).writeObject(q);
        QuestionEntity back = (QuestionEntity) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bo.toByteArray())).readObject();
        assertEquals("x", back.getImageUrls().get(0).getImageUrl());
    }

    @Test
    public void alertsImagesRecorderAndThumbnails() throws Exception {
        android.app.Activity activity = org.robolectric.Robolectric
                .buildActivity(android.app.Activity.class).setup().get();
        android.app.Dialog one = AlertHelper.show1BAlert(activity, "message", null,
                ralrano.core.R.string.dialog_btn_confirm, "");
        assertTrue(one.isShowing());
        android.app.Dialog two = AlertHelper.show2BAlert(activity,
                ralrano.core.R.string.dialog_general_title, null, null, null, null,
                "title");
        assertTrue(two.isShowing());

        android.widget.ImageView image = new android.widget.ImageView(activity);
        // Even a null URL must leave the view with a drawable.
        MPSImageLoader.showHttpImageNotAnim(null, image, com.gikoomlp.phone.midh.R.drawable.user_default_icon);
        assertNotNull(image.getDrawable());

        final List<Integer> messages = new ArrayList<Integer>();
        RecMicToMp3 recorder = new RecMicToMp3(
                new File(activity.getCacheDir(), "rec.mp3").getPath(), 8000);
        recorder.setHandle(new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages.add(msg.what);
            }
        });
        recorder.start();
        recorder.stop();
        // The second stop must post nothing: after idling, the messages are just 0 from start and
        // 1 from the first stop.
        recorder.stop();
        // The handler runs on the main looper, so the messages arrive only once it is idled.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(0, 1), messages);

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 300,
                android.graphics.Bitmap.Config.ARGB_8888);
        String saved = GKImageUtils.saveBitmap(bitmap, activity.getCacheDir().getPath() + "/pics",
                "p.jpg");
        assertNotNull(saved);
        assertEquals(0, GKImageUtils.getImageRoateDegree(saved));
        // Rotating a 400×300 bitmap by 90 degrees gives width 300.
        assertEquals(300, GKImageUtils.rotateImage(90, bitmap).getWidth());
        final AtomicReference<android.graphics.Bitmap> thumb = new AtomicReference<android.graphics.Bitmap>();
        // Nothing is cached yet, so the call returns null and delivers the thumbnail to the
        // callback later; the loop below waits up to ten seconds.
        assertNull(ThumbnailTools.getInstance().loadImageThumbnail(ThumbnailTools.ThumbnailType.Image,
                saved, 100, 100, new ThumbnailTools.LoadThumbnailCallBack() {
                    public void onLoad(android.graphics.Bitmap b, String url) {
                        thumb.set(b);
                    }
                }));
        long end = System.currentTimeMillis() + 10000;
        while (thumb.get() == null && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertNotNull(thumb.get());
        // The thumbnail is scaled to the requested width of 100.
        assertEquals(100, thumb.get().getWidth());
        assertNotNull(GKThumbUtils.getInstance().getThumbnail(GKThumbUtils.ThumbType.Image, saved,
                100, 100, null));
    }

    @Test
    public void upload() throws Exception {
        final AtomicReference<String> seen = new AtomicReference<String>();
        // Port 0 lets the system pick a free port on the loopback address; it is read back for the
        // app host.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) != -1) b.write(buf, 0, n);
                // URI, content type, Authorization and body are joined by newlines, so the
                // assertions below can match each part inside one string.
                seen.set(ex.getRequestURI() + "\n" + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + ex.getRequestHeaders().getFirst("Authorization") + "\n" + new String(b.toByteArray(), "UTF-8"));
                byte[] out = "{\"key\":\"k1.jpg\",\"url\":\"http://media.example/k1.jpg\"}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody(); os.write(out); os.close();
            }
        });
        server.start();
        // The upload goes to this host's util/upload/ path, so the request lands on the local
        // server.
        AppConfig.getConfig().setAppHost("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
        Preferences.putString("token", "tok");
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        FileOutputStream fo = new FileOutputStream(f);
        // 100000 bytes give the upload enough data to report progress steps before completion.
        fo.write(new byte[100000]);
        fo.close();
        final List<Integer> progress = new ArrayList<Integer>();
        final AtomicReference<String> done = new AtomicReference<String>();
        QiNiuUploadHelper.getInstance().upload(f.getPath(), "k1.jpg", "uptok", new QiNiuUploadHelper.UploadCallback() {
            public void onStart() {}
            public void onProgress(int p) { progress.add(p); }
            public void onCompletion(String u) { done.set(u); }
            public void onError() { done.set("ERROR"); }
            public void onCancelled() { done.set("CANCEL"); }
        });
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Stopped before the asserts, so a failing assert does not leave the server running.
        server.stop(0);
        assertEquals("http://media.example/k1.jpg", done.get());
        // The last progress value reported must be 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        String s = seen.get();
        assertTrue(s, s.startsWith("/api/v1/util/upload/\nmultipart/form-data; boundary="));
        // The Authorization header is Token followed by the stored token.
        assertTrue(s, s.contains("\nToken tok\n"));
        assertTrue(s, s.contains("name=\"token\"") && s.contains("uptok") && s.contains("filename=\"k1.jpg\""));
    }
}
