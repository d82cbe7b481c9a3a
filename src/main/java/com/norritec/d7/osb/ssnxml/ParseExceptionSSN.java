package com.norritec.d7.osb.ssnxml;

/**
 * Thrown when the input has no SSNExportDocument root.
 */
public class ParseExceptionSSN extends Exception {
	private static final long serialVersionUID = -5843933846332385326L;

	public ParseExceptionSSN(String message) {
		super (message);
	}
}
