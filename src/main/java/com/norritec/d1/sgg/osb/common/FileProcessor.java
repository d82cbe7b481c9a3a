package com.norritec.d1.sgg.osb.common;

/**
 * Drives a FileParser over one input file and keeps the rows it cannot parse.
 */
public interface FileProcessor {

	enum TransactionType {
		USAGE, EVENT
	}

	/**
	 * @return the name of the input file
	 */
	String getOrigin();

	/**
	 * @return the number of bytes the parser has taken, read or skipped, from the stream it was
	 *         given
	 */
	long getCurrentInputPosition();

	/**
	 * Keeps a row that could not be parsed, so it can be processed again.
	 *
	 * @param portion the row's raw input; may be null
	 */
	void saveInvalidRow(long position, byte[] portion, String message);
}
