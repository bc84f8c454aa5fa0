package gikoomlp.core.http;

import com.androidquery.callback.AjaxStatus;

/**
 * Result of a {@link HttpUtils} get or post, delivered on the main thread.
 */
public interface IQueryCallback {

    /**
     * @param url    the requested URL
     * @param object the parsed body (a JSONObject, or an instance of the requested class), or
     *               null when the request failed or the body could not be parsed
     * @param status the HTTP status code, or {@link AjaxStatus#NETWORK_ERROR} when no answer came,
     *               or {@link AjaxStatus#TRANSFORM_ERROR} when a 2xx body could not be parsed
     */
    void callback(String url, Object object, AjaxStatus status);
}
