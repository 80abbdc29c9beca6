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

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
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
