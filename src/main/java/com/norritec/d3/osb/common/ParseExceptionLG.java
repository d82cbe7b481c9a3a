package com.norritec.d3.osb.common;

/**
 * Thrown when the Header of the input cannot be collected.
 */
public class ParseExceptionLG extends Exception {
	private static final long serialVersionUID = 3104885375521690412L;

	public ParseExceptionLG(String message) {
		super (message);
	}
}
