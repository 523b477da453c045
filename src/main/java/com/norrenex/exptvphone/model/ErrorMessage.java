/*
 * Holds one entry of the portal's error list. HttpUtils.getErrorMessages fills all three fields,
 * but only the message can be read back.
 */
package com.norrenex.exptvphone.model;

/**
 * The hint text of an error code (the code is the key of TVAtHandApp.hintInformation).
 */
public class ErrorMessage {
	private String message;
	private String description;
	private String updatedAt;

	public ErrorMessage(String message, String description, String updatedAt) {
		this.message = message;
		this.description = description;
		this.updatedAt = updatedAt;
	}

	public String getMessage() {
		return message;
	}
}
