package com.norritec.d1.sgg.osb.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * A parser of one head-end export: a file processor hands it the input and takes one XML document
 * per record from getNextStream until that returns null.
 */
public interface FileParser {

	/**
	 * @return the next document, or null at the end of the input or right after an invalid row
	 *         was saved
	 */
	InputStream getNextStream() throws IOException;

	/**
	 * @return the position from which a rerun resumes; bytes or records, as the parser counts
	 */
	long getPosition();

	void setInputStream(InputStream input);

	void setProcessor(FileProcessor processor);

	void setStartPosition(long position);

	/**
	 * @return the number of records the file announces, or -1 when it is unknown
	 */
	int getTotalExpected();

	/**
	 * @return the raw input of the record being parsed, as saved with an invalid row
	 */
	byte[] getCurrentInputPortion();

	FileProcessor.TransactionType getCurrentTransactionType();

	int getTransactionCount(FileProcessor.TransactionType type);

	default int getRecordCountUsage() {
		return getTransactionCount(FileProcessor.TransactionType.USAGE);
	}

	default int getRecordCountEvent() {
		return getTransactionCount(FileProcessor.TransactionType.EVENT);
	}
}
