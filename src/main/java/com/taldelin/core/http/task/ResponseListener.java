/*
 * Implemented by callers of tasks; HttpTask.deliver calls exactly one of the two methods, chosen
 * by whether the error type is 0.
 */
package com.taldelin.core.http.task;

import com.taldelin.api.response.ServiceResponse;

/**
 * Receives the result of a task on the main thread: onResponse for an answer, onError when the
 * call failed (getErrorType() 1 means there is no network).
 */
public interface ResponseListener {
	void onResponse(ServiceResponse response);

	void onError(ServiceResponse response);
}
