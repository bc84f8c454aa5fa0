package gikoomlp.core.http;

import org.apache.http.StatusLine;

/**
 * Result of a {@link HttpUtils#put}, delivered on the main thread.
 */
public interface IPutCallback {

    /**
     * @param url    the requested URL
     * @param result the response body as text, or null when no answer came
     * @param status the status line; its code is 0 when no answer came
     */
    void callback(String url, String result, StatusLine status);
}
