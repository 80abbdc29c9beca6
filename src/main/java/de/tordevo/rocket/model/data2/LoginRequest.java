/*
 * Serves both as a parse result and as a Gson target. The field names do not match their content,
 * so the getters and setters carry the meaning. email and password have getters only and are set
 * by Gson. The reply fields are set by the parser through the named setters.
 */
package de.tordevo.rocket.model.data2;

/**
 * The parsed reply of the login, register and session requests (SpiegelResponseParser.parseLogin),
 * and the credentials of the JavaScript login and recoverpassword calls (filled by Gson: the keys
 * are email and password). Not the request class model.request.LoginRequest.
 */
public class LoginRequest {

	/** {@code <errorCode>}; 0 means success. */
	private int attempts;
	/** {@code <errorMessage>}. */
	private String token;
	/** {@code <errorMessageLong>}: the error text shown to the user. */
	private String sessionId;
	/** {@code <payload>}: the token for later requests. */
	private String userId;
	/** {@code <fid>}: the session id. */
	private String deviceId;
	private String email;
	private String password;

	public LoginRequest() {
	}

	/**
	 * Returns attempts; 0 means success, and the int default 0 also reads as success when the
	 * parser never sets it.
	 */
	public int getErrorCode() {
		return attempts;
	}

	public void setErrorCode(int attempts) {
		this.attempts = attempts;
	}

	public void setErrorMessage(String token) {
		this.token = token;
	}

	public String getErrorMessageLong() {
		return sessionId;
	}

	public void setErrorMessageLong(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns userId, where setToken stores the payload token.
	 */
	public String getToken() {
		return userId;
	}

	public void setToken(String userId) {
		this.userId = userId;
	}

	public String getSid() {
		return deviceId;
	}

	public void setSid(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * For the log: the error code and messages only, no credentials or ids.
	 */
	@Override
	public String toString() {
		return "LoginRequest [errorCode=" + attempts + ", errorMessage=" + token
				+ ", errorMessageLong=" + sessionId + "]";
	}
}
