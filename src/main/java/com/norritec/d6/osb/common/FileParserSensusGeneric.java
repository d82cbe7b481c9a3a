package com.norritec.d6.osb.common;

import com.norritec.d3.osb.common.FileParserLGGeneric;
import com.norritec.d7.osb.csv.CharSVRecordReader;

import java.io.IOException;

/**
 * Base of the parsers of comma-separated CMEP files, which have no header line.
 */
public abstract class FileParserSensusGeneric extends FileParserLGGeneric {
	private static final char DELIMITER = ',';
	private static final char WRAPPER = '"';

	public FileParserSensusGeneric() {
		tildeReader = new CharSVRecordReader(DELIMITER, WRAPPER);
	}

	/**
	 * The record's raw lines and a line end.
	 */
	@Override
	public byte[] getCurrentInputPortion() {
		return (currentInputPortion + "\r\n").getBytes();
	}

	@Override
	protected BufferedReaderEx getInputReader() throws IOException {
		if (inputReader == null) {
			inputReader = new BufferedReaderEx(input);
			goToStartPosition();
		}
		return (BufferedReaderEx) inputReader;
	}
}
