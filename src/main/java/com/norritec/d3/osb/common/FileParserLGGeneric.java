package com.norritec.d3.osb.common;

import com.norritec.d7.osb.csv.CharSVRecordReader;
import com.norritec.d7.osb.csv.FileParserCSV;
import com.norritec.dg.osb.common.FileParserGeneric;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base of the parsers of '~'-separated line files whose first line is a header: loadNextPortion
 * reads records through tildeReader.
 */
public abstract class FileParserLGGeneric extends FileParserGeneric {
	private static final char DELIMITER = '~';
	private static final char WRAPPER = '"';

	protected BufferedReaderEx inputReader = null;
	protected long curPortionStart = 0;
	protected int recordCount = 0;
	protected CharSVRecordReader tildeReader = new CharSVRecordReader(DELIMITER, WRAPPER);
	protected StringBuilder currentInputPortion = new StringBuilder();
	protected String headerLine = "";

	/**
	 * @return the byte offset of the next record
	 */
	@Override
	public long getPosition() {
		return fileProcessor.getCurrentInputPosition() - ((inputReader != null) ? inputReader.getOffset() : 0);
	}

	/**
	 * The header line, the record's raw lines and a line end, so the saved row can be read again as
	 * a file of its own.
	 */
	@Override
	public byte[] getCurrentInputPortion() {
		return (headerLine + "\r\n" + currentInputPortion + "\r\n").getBytes();
	}

	/**
	 * Reads the header line into headerLine ("" for an empty input) and goes to the start position,
	 * once, when the reader is created.
	 */
	protected BufferedReaderEx getInputReader() throws IOException {
		if (inputReader == null) {
			inputReader = new BufferedReaderEx(input);
			headerLine = inputReader.readLine();
			if (headerLine == null) {
				headerLine = "";
			}
			goToStartPosition();
		}
		return inputReader;
	}

	protected void goToStartPosition() throws IOException {
		if (startPosition > 0) {
			inputReader.goTo(startPosition);
			startPosition = 0;
		}
	}

	public static void addElm(XMLStreamWriter xw, String nameSpace, String name, String value, boolean evenEmpty)
			throws XMLStreamException {
		FileParserCSV.addElm(xw, nameSpace, name, value, evenEmpty);
	}
}
