/*
 * Checked exception that carries an ErrorInfo with a code and a message. Every constructor passes
 * through the ErrorInfo-and-cause constructor, so getError is always the ErrorInfo that was passed
 * in or built from the code and message.
 */
package de.tordevo.rocket.model.util.error;

@SuppressWarnings("serial")
public class ServiceException extends Exception {

	ErrorInfo error;

	public ServiceException (final ErrorInfo error) {
		this (error, null);
	}

	public ServiceException (final int errorCode, final String message) {
		this (new ErrorInfo (errorCode, message));
	}

	/**
	 * The ErrorInfo's message becomes the exception message, so a null error throws
	 * NullPointerException here.
	 */
	public ServiceException (final ErrorInfo error, final Exception cause) {
		super (error.getMessage(), cause);
		this.error = error;
	}

	public ServiceException (final int errorCode, final String message, final Exception cause) {
		this (new ErrorInfo (errorCode, message), cause);
	}

	public ErrorInfo getError () { return this.error; }

}
