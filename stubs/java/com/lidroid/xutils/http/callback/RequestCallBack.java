package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Stand-in for xUtils' RequestCallBack: what an HTTP transfer (here, the program's download
 * manager) tells its caller: progress, then success with the result or failure with the error.
 */
public abstract class RequestCallBack<T> {

    /** Progress: bytes done of total (total may be -1 when unknown). */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
