/*
 * Each public call wraps its arguments in one of two private Request subclasses:
 * JsonObjectBodyRequest when the reply is parsed as a JSON object, StringBodyRequest when it is
 * kept as text. add then turns caching off and queues the request with its timeout, retry flag and
 * the current tag. Both subclasses build headers through buildHeaders and decode bodies through
 * bodyText, so the token and charset rules are the same for every call. The tag is read both when
 * a request is added and when cancelRequest runs.
 */
package com.ralrano.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP helper every screen uses to call the product's API. Each method builds a Volley request
 * and hands it to the application's shared queue (MPSApplication.addToRequestQueue) under this
 * helper's tag, so cancelRequest() drops whatever the helper still has pending.
 * <p>
 * The {@code token} flag of each call adds the login token from AppConfig.getToken() as the header
 * "Authorization: Token &lt;token&gt;". Bodies are JSON in UTF-8. A 2xx reply reaches the success
 * listener (an empty body as an empty JSONObject); any other status reaches the error listener as
 * a VolleyError whose networkResponse carries the status code and the body. GET requests are
 * tried once more on a timeout; requests that change data are sent once.
 */
public class VolleyRequestHelper {

    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

    /**
     * Only getApplication reads it, to find the MPSApplication that owns the request queue.
     */
    private final Context mContext;
    /**
     * Can change between calls through setVolleyTag; each request keeps the tag it was added
     * under.
     */
    private String mVolleyTag;

    public VolleyRequestHelper(Context context) {
        this(context, null);
    }

    public VolleyRequestHelper(Context context, String tag) {
        mContext = context;
        mVolleyTag = tag;
    }

    /** The tag later requests are queued under; null or empty means the application's TAG. */
    public void setVolleyTag(String tag) {
        mVolleyTag = tag;
    }

    /** Cancels every pending request queued under this helper's current tag. */
    public void cancelRequest() {
        // Reads the tag at call time, so requests added under an earlier tag before setVolleyTag
        // are not cancelled here.
        getApplication().cancelPendingRequests(currentTag());
    }

    public void getJSONObject4Get(String url, int timeout, boolean token,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Only the two GET methods pass retry as true; every method that changes data passes
        // false.
        add(new JsonObjectBodyRequest(Request.Method.GET, url, null, token, listener, errorListener),
                timeout, true);
    }

    /** A GET whose reply body is handed over as text (for example a task's conf file). */
    public void getStringObject4Get(String url, int timeout, boolean token,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        add(new StringBodyRequest(Request.Method.GET, url, token, listener, errorListener),
                timeout, true);
    }

    /** A POST with the params as a JSON object body. */
    public void getJSONObject4PostWithJsonParam(String url, Map<String, ?> params, int timeout,
            boolean token, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        add(new JsonObjectBodyRequest(Request.Method.POST, url, toJsonBody(params), token, listener,
                errorListener), timeout, false);
    }

    /** A POST whose body is a JSON array (for example a list of ids). */
    public void getJSONObject4PostWithBodyArray(String url, JSONArray body, int timeout,
            boolean token, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        add(new JsonObjectBodyRequest(Request.Method.POST, url,
                body == null ? null : body.toString(), token, listener, errorListener),
                timeout, false);
    }

    /** A PUT with the params as a JSON object body. */
    public void getJSONObject4Put(String url, Map<String, ?> params, int timeout, boolean token,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        add(new JsonObjectBodyRequest(Request.Method.PUT, url, toJsonBody(params), token, listener,
                errorListener), timeout, false);
    }

    /** A DELETE; its reply body (often empty) is handed over as text. */
    public void getJSONObject4Delete(String url, int timeout, boolean token,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        add(new StringBodyRequest(Request.Method.DELETE, url, token, listener, errorListener),
                timeout, false);
    }

    private void add(Request<?> request, int timeout, boolean retry) {
        // Caching is off for every request, so each call reaches the server and no stale reply is
        // served.
        request.setShouldCache(false);
        getApplication().addToRequestQueue(request, currentTag(), timeout, retry);
    }

    private String currentTag() {
        return GeneralTools.isEmpty(mVolleyTag) ? MPSApplication.TAG : mVolleyTag;
    }

    private MPSApplication getApplication() {
        // A null context, or one whose application object is not MPSApplication, falls back to
        // MPSApplication.instance().
        Context app = mContext == null ? null : mContext.getApplicationContext();
        if (app instanceof MPSApplication) {
            return (MPSApplication) app;
        }
        return MPSApplication.instance();
    }

    private static String toJsonBody(Map<String, ?> params) {
        // Null params mean no body at all, not an empty JSON object.
        if (params == null) {
            return null;
        }
        // org.json converts the values, so nested maps and lists become objects and arrays; for
        // example {ids=[1, 2]} becomes {"ids":[1,2]}.
        return new JSONObject(params).toString();
    }

    private static Map<String, String> buildHeaders(boolean token) {
        Map<String, String> headers = new HashMap<String, String>();
        // Built anew each time Volley asks for headers, so the token is read when the request is
        // sent, not when it was queued. An empty token adds no Authorization header even when
        // token is true.
        headers.put("Accept", "application/json");
        if (token) {
            String value = AppConfig.getToken();
            if (!GeneralTools.isEmpty(value)) {
                headers.put("Authorization", "Token " + value);
            }
        }
        return headers;
    }

    private static String bodyText(NetworkResponse response) throws UnsupportedEncodingException {
        if (response.data == null) {
            return "";
        }
        // The charset comes from the reply's Content-Type, for example charset=ISO-8859-1, and is
        // utf-8 when none is named.
        return new String(response.data,
                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
    }

    /** A request with an optional JSON body whose reply is a JSON object. */
    private static class JsonObjectBodyRequest extends Request<JSONObject> {
        private final String mBody;
        private final boolean mToken;
        private final Response.Listener<JSONObject> mListener;

        JsonObjectBodyRequest(int method, String url, String body, boolean token,
                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mBody = body;
            mToken = token;
            mListener = listener;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return buildHeaders(mToken);
        }

        @Override
        public String getBodyContentType() {
            return JSON_CONTENT_TYPE;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Null for GETs and for null params or arrays, so nothing is written after the
            // headers.
            if (mBody == null) {
                return null;
            }
            try {
                return mBody.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Trimmed first, so a whitespace-only body also counts as empty. JSON that is not
                // an object, such as an array, throws and reaches the error listener as a
                // ParseError.
                String text = bodyText(response).trim();
                JSONObject result = text.length() == 0 ? new JSONObject() : new JSONObject(text);
                // Cache headers are still parsed, but setShouldCache(false) in add keeps the entry
                // from being stored.
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // A null listener is allowed; the reply is then parsed and dropped.
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    /** A request without a body whose reply body is delivered as a string. */
    private static class StringBodyRequest extends Request<String> {
        /**
         * There is no getBody override, so the request carries no body; it serves the GET and
         * DELETE calls whose replies stay as text.
         */
        private final boolean mToken;
        private final Response.Listener<String> mListener;

        StringBodyRequest(int method, String url, boolean token, Response.Listener<String> listener,
                Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mToken = token;
            mListener = listener;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return buildHeaders(mToken);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // The text is handed over untrimmed, and a response with no data becomes an empty
                // string.
                return Response.success(bodyText(response),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }
}
