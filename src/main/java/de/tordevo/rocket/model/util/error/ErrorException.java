/*
 * Checked exception that carries only an optional message, with no cause or error code.
 */
package de.tordevo.rocket.model.util.error;

@SuppressWarnings("serial")
public class ErrorException extends Exception {

	public ErrorException() {
		super();
	}

	public ErrorException(final String message) {
		super(message);
	}
}
