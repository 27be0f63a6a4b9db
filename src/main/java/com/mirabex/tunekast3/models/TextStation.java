/*
 * Holds a station's reply to a text it was sent; success depends only on the status string.
 */
package com.mirabex.tunekast3.models;

/**
 * The station's answer to a text message sent to it.
 */
public class TextStation {

	private String status;
	private String message;

	public boolean isSuccess() {
		// The comparison ignores case, so "OK" also counts, and a null status gives false instead
		// of an exception.
		return "ok".equalsIgnoreCase(status);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "TextStation [status=" + status + ", message=" + message + "]";
	}
}
