package com.norritec.d8.osb.common;

/**
 * Thrown when the input lacks a part the parser needs; built from a MessageRepository message.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 7351024960417538152L;

	public ParseException(String message) {
		super(message);
	}

	/**
	 * @return the message saved with the invalid row
	 */
	public String getMessageOUAF() {
		return getMessage();
	}
}
