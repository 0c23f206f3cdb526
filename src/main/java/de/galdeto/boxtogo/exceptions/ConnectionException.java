/*
 * Adds the details of a failed connection to BoxToGoException: response message, response code, an
 * error text and an auth header. The constructors chain down to the six-argument one and fill
 * missing parts with Integer.MAX_VALUE for the box id, 0 for the code, an empty response message
 * and a null error text. No constructor sets the auth header. Callers add it with setAuthHeader,
 * which returns the exception so the call can sit inside a throw expression.
 */
package de.galdeto.boxtogo.exceptions;

import de.galdeto.boxtogo.utils.Log;

public class ConnectionException extends BoxToGoException {
	private static final long serialVersionUID = -8081726713279373392L;

	private String responseMessage;
	private int responseCode;
	private String authHeader;
	private String errorText;

	public ConnectionException(String errorId, String message) {
		this(Integer.MAX_VALUE, errorId, message);
	}

	public ConnectionException(int boxId, String errorId, String message) {
		this(boxId, errorId, message, 0);
	}

	public ConnectionException(String errorId, String message, int responseCode) {
		this(Integer.MAX_VALUE, errorId, message, responseCode);
	}

	public ConnectionException(int boxId, String errorId, String message, int responseCode) {
		this(boxId, errorId, message, "", responseCode, null);
	}

	public ConnectionException(String errorId, String message, String responseMessage, int responseCode, String errorText) {
		this(Integer.MAX_VALUE, errorId, message, responseMessage, responseCode, errorText);
	}

	public ConnectionException(int boxId, String errorId, String message, String responseMessage, int responseCode, String errorText) {
		super(boxId, errorId, message);

		this.responseMessage = responseMessage;
		this.responseCode = responseCode;
		this.errorText = errorText;

		// This runs after the superclass constructor has logged its own warning, so each
		// construction writes two warnings.
		Log.w("ConnectionException: boxId = " + boxId + ", detailMessage = " + message + ", responseMessage = " + responseMessage +
						", responseCode = " + responseCode + ", errorText = " + errorText);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getAuthHeader() {
		return authHeader;
	}

	public ConnectionException setAuthHeader(String authHeader) {
		this.authHeader = authHeader;
		return this;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	/**
	 * These setters let a caller fill in response details after the exception has been built.
	 */
	public void setResponseMessage(String message) {
		this.responseMessage = message;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	public String toString() {
		return super.toString() +
			", ConnectionException: " +
			"responseMessage='" + responseMessage + '\'' +
			", responseCode=" + responseCode +
			", authHeader='" + authHeader + '\'' +
			", errorText='" + errorText;
	}
}
