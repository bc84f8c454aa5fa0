/*
 * Exercises HttpUtils get, post, put and delete against a local HttpServer that reflects each
 * request back. Assertions can therefore see the method, Authorization header, content type and
 * body the client actually sent. Every call is asynchronous: its callback writes into a small
 * Object array, and await pumps the main looper until slot zero is set or ten seconds pass.
 * Callbacks fill slot zero last, after any other slot, so await never returns with a half-written
 * result. A fresh server on a system-chosen loopback port is started before each test and stopped
 * after it.
 */
package gikoomlp.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.androidquery.callback.AjaxStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {

    /** Echoes method, auth header, content type and body back as JSON; /denied answers 401. */
    private HttpServer server;
    /**
     * Base URL built from the port the system picked, since the server binds to port zero.
     */
    private String base;
    private Context context;

    /** A parsed reply body, kept for a Gson test. */
    public static class Echo {
        String method;
        String auth;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port zero lets the system choose a free port, and a backlog of zero leaves the queue
        // length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    // The whole request body is read before replying so it can be echoed back as
                    // text in the body field.
                    InputStream in = ex.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        body.write(buf, 0, n);
                    }
                    // Status is chosen by path first, then method: /denied gives 401, any DELETE
                    // gives 204 and everything else gives 200. For example, DELETE /parking/1/
                    // gets 204 and GET /denied gets 401.
                    int code = ex.getRequestURI().getPath().equals("/denied") ? 401
                            : "DELETE".equals(ex.getRequestMethod()) ? 204 : 200;
                    JSONObject o = new JSONObject();
                    o.put("method", ex.getRequestMethod());
                    // String.valueOf turns a missing header into the text "null" instead of
                    // dropping the key, so the reply always has all four fields.
                    o.put("auth", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
                    o.put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
                    o.put("body", new String(body.toByteArray(), StandardCharsets.UTF_8));
                    // A 204 reply carries no body and length -1 tells HttpServer so; other codes
                    // send the exact byte count of the JSON.
                    byte[] reply = code == 204 ? new byte[0] : o.toString().getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(code, code == 204 ? -1 : reply.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(reply);
                    os.close();
                } catch (Exception e) {
                    // Checked exceptions are rethrown unchecked because handle here declares none.
                    throw new RuntimeException(e);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the main looper until the holder is filled. */
    private static void await(Object[] holder) throws InterruptedException {
        // Ten-second ceiling, after which the assertion below fails with "no callback" instead of
        // the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (holder[0] == null && System.currentTimeMillis() < end) {
            // Work queued on the main looper only runs when idled here, so a callback posted there
            // needs this loop to fire.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("no callback", holder[0] != null);
    }

    @Test
    public void getSendsTheTokenAndParsesJson() throws Exception {
        // Slot one holds the status and slot zero the result. A null result is replaced by the
        // string "null", so even an empty answer ends the wait.
        final Object[] got = new Object[2];
        HttpUtils.getInstance().get(context, base + "/items/", "tok123", false, false, new IQueryCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                got[1] = status;
                got[0] = object == null ? "null" : object;
            }
        });
        await(got);
        JSONObject json = (JSONObject) got[0];
        assertEquals("GET", json.getString("method"));
        // The token travels in the Authorization header as "Token " followed by its value.
        assertEquals("Token tok123", json.getString("auth"));
        assertEquals(200, ((AjaxStatus) got[1]).getCode());
    }

    @Test
    public void getIntoAClassUsesGson() throws Exception {
        final Object[] got = new Object[1];
        // Passing Echo.class asks for the reply to be mapped onto that class; its method and auth
        // fields match the echoed JSON keys.
        HttpUtils.getInstance().get(context, base + "/items/", "t", Echo.class, false, false, new IQueryCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                got[0] = object;
            }
        });
        await(got);
        assertEquals("GET", ((Echo) got[0]).method);
        assertEquals("Token t", ((Echo) got[0]).auth);
    }

    @Test
    public void postsSendFormFieldsOrJson() throws Exception {
        final Object[] form = new Object[1];
        // A map argument is sent as a URL-encoded form. The value with a space and an ampersand
        // checks the encoding: the space becomes + and the & becomes %26.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("plane", 7);
        params.put("content", "a b&c");
        HttpUtils.getInstance().post(context, base + "/reply/", params, "t", false, false, new IQueryCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                form[0] = object;
            }
        });
        await(form);
        JSONObject f = (JSONObject) form[0];
        assertTrue(f.getString("type").startsWith("application/x-www-form-urlencoded"));
        // HashMap order is not fixed, so fields are checked by containment rather than by the
        // exact body.
        assertTrue(f.getString("body").contains("plane=7"));
        assertTrue(f.getString("body").contains("content=a+b%26c"));

        final Object[] json = new Object[1];
        JSONObject body = new JSONObject().put("exam_result", 3);
        // A JSONObject argument is sent as a JSON body; the extra 0 argument makes the call
        // resolve to that overload.
        HttpUtils.getInstance().post(context, base + "/answer/", body, "t", false, false, 0, new IQueryCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                json[0] = object;
            }
        });
        await(json);
        JSONObject j = (JSONObject) json[0];
        assertTrue(j.getString("type").startsWith("application/json"));
        assertEquals(3, new JSONObject(j.getString("body")).getInt("exam_result"));
    }

    @Test
    public void putAndDeleteReportTheirStatus() throws Exception {
        final Object[] put = new Object[2];
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("ratio", "42"));
        HttpUtils.getInstance().put(base + "/user-task/1/", "t", pairs, new IPutCallback() {
            @Override
            public void callback(String url, String result, StatusLine status) {
                // The result goes to slot one before the status goes to slot zero, because await
                // only watches slot zero.
                put[1] = result;
                put[0] = status;
            }
        });
        await(put);
        assertEquals(200, ((StatusLine) put[0]).getStatusCode());
        JSONObject echo = new JSONObject((String) put[1]);
        assertEquals("PUT", echo.getString("method"));
        // Name-value pairs arrive form-encoded, here as exactly ratio=42.
        assertEquals("ratio=42", echo.getString("body"));

        final Object[] del = new Object[1];
        HttpUtils.getInstance().delete(base + "/parking/1/", "t", new HttpUtils.IDeleteCallback() {
            @Override
            public void deleteCallback(int code, String result) {
                del[0] = code;
            }
        });
        await(del);
        // The code arrives boxed as an Integer, so 204 is compared to it as an object.
        assertEquals(204, del[0]);
    }

    @Test
    public void failuresGiveNullAndTheirCode() throws Exception {
        final Object[] denied = new Object[2];
        HttpUtils.getInstance().get(context, base + "/denied", "bad", false, false, new IQueryCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                denied[1] = object;
                denied[0] = status;
            }
        });
        await(denied);
        // A 401 still calls back, with its status code and a null object.
        assertEquals(401, ((AjaxStatus) denied[0]).getCode());
        assertNull(denied[1]);

        // Binding to port zero and then closing leaves a port with nothing listening, so the
        // request fails at connect time.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        final Object[] down = new Object[2];
        HttpUtils.getInstance().get(context, "http://127.0.0.1:" + port + "/", "t", false, false, new IQueryCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                down[1] = object;
                down[0] = status;
            }
        });
        await(down);
        // A refused connection is reported as AjaxStatus.NETWORK_ERROR with a null object.
        assertEquals(AjaxStatus.NETWORK_ERROR, ((AjaxStatus) down[0]).getCode());
        assertNull(down[1]);
    }
}
