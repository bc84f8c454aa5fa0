package com.lidroid.xutils.http;

/**
 * Stand-in for xUtils' ResponseInfo: the result of a finished HTTP transfer (for a download, the
 * saved file), handed to RequestCallBack.onSuccess.
 */
public class ResponseInfo<T> {
    /**
     * Only the result is kept here, whereas xUtils' ResponseInfo also carries the response's
     * status code and headers.
     */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
