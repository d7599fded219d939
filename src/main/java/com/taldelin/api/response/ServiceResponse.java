/*
 * Base of every answer: HttpTask.execute fills the status once through setStatus, and subclasses
 * add the parsed payload.
 */
package com.taldelin.api.response;

/**
 * What a task hands its listener: the type code of the request, the request id (the type unless
 * the request set its own), and for a failed call the error type (1 = no network, 2 = the server
 * could not be reached or refused the call) and the server's message.
 */
public class ServiceResponse {
	private int type;
	private int requestId;
	private int errorType;
	/** A message the answer itself carries, kept unless the call fails. */
	protected String errorMessage;

	public void setStatus(int type, int requestId, int errorType, String errorMessage) {
		this.type = type;
		this.requestId = requestId;
		this.errorType = errorType;
		// A null message keeps whatever the answer already holds, so a successful call, which
		// passes null, never wipes a message the parser stored.
		if (errorMessage != null) {
			this.errorMessage = errorMessage;
		}
	}

	public int getType() {
		return type;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
