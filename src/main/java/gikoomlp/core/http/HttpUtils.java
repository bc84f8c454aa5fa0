/*
 * Each public method encodes its body on the calling thread. get and post then go through query,
 * which adds the wait dialog, parsing and the cancel check, while put and delete send their raw
 * answer straight to their callback. All network I/O happens in execute on the shared executor,
 * which never throws and reports failure in the returned Answer. A Call is shared between the
 * dialog's cancel listener on the main thread and the worker thread, and the main-thread handler
 * hands every result back.
 */
package gikoomlp.core.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ralrano.core.component.MPSWaitDialog;

/**
 * HTTP calls of the older screens, over HttpURLConnection.
 *
 * <p>Every request runs on a background thread and its callback is delivered on the main thread.
 * A non-empty token is sent as the header "Authorization: Token &lt;token&gt;". Bodies are UTF-8:
 * the map post and the put send form fields (application/x-www-form-urlencoded), the JSONObject
 * post sends JSON. A 2xx answer is parsed as a JSON object (or with Gson into the requested class);
 * any other answer gives a null object and its HTTP code, and a request that gets no answer gives
 * {@link AjaxStatus#NETWORK_ERROR}.
 *
 * <p>With showDialog, a wait dialog is shown over the calling activity while the request runs;
 * when it is cancelable and the user cancels it, the request is dropped and no callback is made.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private static final int DEFAULT_TIMEOUT = 15000;
    private static final String FORM = "application/x-www-form-urlencoded; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";

    /** Result of {@link #delete}, delivered on the main thread. */
    public interface IDeleteCallback {
        /**
         * @param code   the HTTP status code (204 for a done delete), or
         *               {@link AjaxStatus#NETWORK_ERROR} when no answer came
         * @param result the response body as text, or null when no answer came
         */
        void deleteCallback(int code, String result);
    }

    /**
     * Created on first use; getInstance is synchronized so concurrent first calls get one
     * instance.
     */
    private static HttpUtils sInstance;

    /**
     * The cached pool adds a thread for each concurrent request and reuses idle ones; daemon
     * threads do not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread made the
     * request.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private HttpUtils() {
    }

    public static synchronized HttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtils();
        }
        return sInstance;
    }

    /** GET url; the callback gets the body as a JSONObject. */
    public void get(Context context, String url, String token, boolean showDialog, boolean cancelable,
                    IQueryCallback callback) {
        query(context, "GET", url, token, null, null, null, showDialog, cancelable, DEFAULT_TIMEOUT, callback);
    }

    /** GET url; the callback gets the body parsed with Gson into an instance of type. */
    public void get(Context context, String url, String token, Class<?> type, boolean showDialog,
                    boolean cancelable, IQueryCallback callback) {
        query(context, "GET", url, token, null, null, type, showDialog, cancelable, DEFAULT_TIMEOUT, callback);
    }

    /**
     * POST the map as form fields (null values are left out); the callback gets the body as a
     * JSONObject.
     */
    public void post(Context context, String url, Map<String, ?> params, String token, boolean showDialog,
                     boolean cancelable, IQueryCallback callback) {
        // {"a": "1 2", "b": null} gives "a=1+2"; URLEncoder writes a space as +.
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                appendField(form, e.getKey(), String.valueOf(e.getValue()));
            }
        }
        query(context, "POST", url, token, FORM, form.toString().getBytes(StandardCharsets.UTF_8), null,
                showDialog, cancelable, DEFAULT_TIMEOUT, callback);
    }

    /**
     * POST the JSON object as the body; the callback gets the answer as a JSONObject.
     *
     * @param timeout connect and read timeout in milliseconds; 0 or less uses the default (15 s)
     */
    public void post(Context context, String url, JSONObject params, String token, boolean showDialog,
                     boolean cancelable, int timeout, IQueryCallback callback) {
        // A null object is sent as an empty JSON object "{}".
        String body = params == null ? "{}" : params.toString();
        query(context, "POST", url, token, JSON, body.getBytes(StandardCharsets.UTF_8), null,
                showDialog, cancelable, timeout > 0 ? timeout : DEFAULT_TIMEOUT, callback);
    }

    /** PUT the pairs as form fields; the callback gets the body text and the status line. */
    public void put(final String url, final String token, List<? extends NameValuePair> params,
                    final IPutCallback callback) {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (pair.getName() == null || pair.getValue() == null) {
                    continue;
                }
                appendField(form, pair.getName(), pair.getValue());
            }
        }
        final byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Answer answer = execute(new Call(), "PUT", url, token, FORM, body, DEFAULT_TIMEOUT);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        // Without an answer the code is 0 and the reason is the exception text;
                        // otherwise negative codes are raised to 0, since getResponseCode gives -1
                        // for a reply that is not valid HTTP.
                        StatusLine line = answer.failed()
                                ? new BasicStatusLine(HttpVersion.HTTP_1_1, 0, answer.error.toString())
                                : new BasicStatusLine(HttpVersion.HTTP_1_1, Math.max(0, answer.code), answer.message);
                        callback.callback(url, answer.body, line);
                    }
                });
            }
        });
    }

    /** DELETE url; the callback gets the status code and the body text. */
    public void delete(final String url, final String token, final IDeleteCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Answer answer = execute(new Call(), "DELETE", url, token, null, null, DEFAULT_TIMEOUT);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.deleteCallback(answer.failed() ? AjaxStatus.NETWORK_ERROR : answer.code,
                                    answer.body);
                        }
                    }
                });
            }
        });
    }

    private void query(Context context, final String method, final String url, final String token,
                       final String contentType, final byte[] body, final Class<?> type, boolean showDialog,
                       boolean cancelable, final int timeout, final IQueryCallback callback) {
        // Created before the dialog so its cancel listener and the worker share the same Call.
        final Call call = new Call();
        final MPSWaitDialog dialog = showDialog ? showWaitDialog(context, cancelable, call) : null;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Answer answer = execute(call, method, url, token, contentType, body, timeout);
                Object parsed = null;
                int code;
                String message;
                if (answer.failed()) {
                    code = AjaxStatus.NETWORK_ERROR;
                    message = answer.error.toString();
                } else {
                    code = answer.code;
                    message = answer.message;
                    // Only 2xx bodies are parsed; other codes keep a null object and report the
                    // server's code and reason.
                    if (code >= 200 && code < 300) {
                        try {
                            // A body that is not a JSON object, such as "[1]", makes JSONObject
                            // throw; Gson returns null for an empty body. Both end as
                            // TRANSFORM_ERROR.
                            parsed = type == null ? new JSONObject(answer.body) : new Gson().fromJson(answer.body, type);
                        } catch (JSONException e) {
                            parsed = null;
                        } catch (RuntimeException e) {
                            // Gson syntax or type mismatch
                            parsed = null;
                        }
                        if (parsed == null) {
                            code = AjaxStatus.TRANSFORM_ERROR;
                            message = "transform error";
                        }
                    }
                }
                final Object object = parsed;
                final AjaxStatus status = new AjaxStatus(code, message);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before the cancel check, so it goes away on every
                        // path.
                        dismiss(dialog);
                        // Cancel runs on the main thread through the dialog, as does this check,
                        // so once cancelled no callback follows.
                        if (call.cancelled) {
                            return;
                        }
                        if (callback != null) {
                            callback.callback(url, object, status);
                        }
                    }
                });
            }
        });
    }

    private MPSWaitDialog showWaitDialog(Context context, boolean cancelable, final Call call) {
        // A dialog needs a live Activity and the main thread; otherwise the request runs without
        // one and cannot be cancelled.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()
                || Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        try {
            MPSWaitDialog dialog = new MPSWaitDialog(context, ralrano.core.R.string.aq_wait_msg, cancelable,
                    new MPSWaitDialog.OnDialogCancelListener() {
                        @Override
                        public void onCancel() {
                            call.cancel();
                        }
                    });
            dialog.show();
            return dialog;
        } catch (RuntimeException e) {
            Log.w(TAG, "wait dialog not shown: " + e);
            return null;
        }
    }

    private static void dismiss(MPSWaitDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (RuntimeException e) {
            // the activity went away meanwhile
        }
    }

    /** One request in flight; cancel drops its answer. */
    private static class Call {
        /**
         * Both fields are written and read from the main and worker threads.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        void cancel() {
            cancelled = true;
            // Read once into a local so the null check and the disconnect use the same connection.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** What came back: code, reason and body text, or the error that stopped the request. */
    private static class Answer {
        int code;
        String message;
        String body;
        IOException error;

        boolean failed() {
            return error != null;
        }
    }

    private static Answer execute(Call call, String method, String url, String token, String contentType,
                                  byte[] body, int timeout) {
        Answer answer = new Answer();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Stored before any I/O so a cancel can disconnect it while it is still connecting or
            // reading.
            call.connection = conn;
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            if (token != null && token.length() > 0) {
                conn.setRequestProperty("Authorization", "Token " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Sends a Content-Length and streams the body without buffering it again.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
            answer.code = conn.getResponseCode();
            answer.message = conn.getResponseMessage();
            // For 4xx and 5xx codes the body comes from the error stream, which may be null; then
            // the body is "".
            InputStream is = answer.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            answer.body = is == null ? "" : readText(is);
        } catch (IOException e) {
            Log.w(TAG, method + " " + url + " failed: " + e);
            answer.error = e;
        } finally {
            if (conn != null) {
                // The body is already fully read, so the connection is released on every path.
                conn.disconnect();
            }
        }
        return answer;
    }

    private static String readText(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the response names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    private static void appendField(StringBuilder form, String name, String value) {
        // Fields after the first are joined with '&'.
        if (form.length() > 0) {
            form.append('&');
        }
        try {
            form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
