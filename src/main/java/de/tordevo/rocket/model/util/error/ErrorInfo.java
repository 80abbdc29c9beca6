/*
 * Holds an integer error code and a message as an immutable pair, both fixed at construction and
 * only read back through the getters.
 */
package de.tordevo.rocket.model.util.error;

/**
 * The error carried by a {@link ServiceException}: a code and a message.
 */
public class ErrorInfo {

	private final int errorCode;
	private final String message;

	public ErrorInfo(final int errorCode, final String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
