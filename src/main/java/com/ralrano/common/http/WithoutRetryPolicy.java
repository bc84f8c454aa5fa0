/*
 * Volley retry policy that never retries: each attempt uses the fixed AppConfig.HTTP_TIMEOUT, the
 * retry count stays zero, and retry rethrows the error so the first failure ends the request.
 */
package com.ralrano.common.http;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;

/**
 * 不重试
 * 
 *
 */
public class WithoutRetryPolicy implements RetryPolicy {
	/** The current timeout in milliseconds. */
	public static final int DEFAULT_TIMEOUT_MS = AppConfig.HTTP_TIMEOUT;

	@Override
	public int getCurrentTimeout() {
		return DEFAULT_TIMEOUT_MS;
	}

	@Override
	public int getCurrentRetryCount() {
		return 0;
	}

	@Override
	public void retry(VolleyError error) throws VolleyError {
		throw error;
	}

}
