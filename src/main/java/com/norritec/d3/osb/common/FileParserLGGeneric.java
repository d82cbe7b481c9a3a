package com.norritec.d3.osb.common;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d7.osb.csv.CharSVRecordReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base of the parsers of '~'-separated line files whose first line is a header: loadNextPortion
 * reads records through tildeReader and leaves the next document in lastPortion, or sets eof.
 */
public abstract class FileParserLGGeneric implements FileParser {
	private static final char DELIMITER = '~';
	private static final char WRAPPER = '"';

	protected FileProcessor fileProcessor = null;
	protected String origin = "";
	protected long startPosition = 0;
	protected BufferedReaderEx inputReader = null;
	protected boolean eof = false;
	protected InputStream input;
	protected byte[] lastPortion = null;
	protected long curPortionStart = 0;
	protected int recordCount = 0;
	protected int expectedTotal = -1;
	protected CharSVRecordReader tildeReader = new CharSVRecordReader(DELIMITER, WRAPPER);
	protected StringBuilder currentInputPortion = new StringBuilder();
	protected String headerLine = "";

	protected abstract void loadNextPortion() throws IOException;

	@Override
	public InputStream getNextStream() throws IOException {
		InputStream retVal = null;
		if (!eof) {
			loadNextPortion();
			if (lastPortion != null) {
				retVal = new ByteArrayInputStream(lastPortion);
			}
		}
		return retVal;
	}

	/**
	 * @return the byte offset of the next record
	 */
	@Override
	public long getPosition() {
		return fileProcessor.getCurrentInputPosition() - ((inputReader != null) ? inputReader.getOffset() : 0);
	}

	@Override
	public void setInputStream(InputStream input) {
		this.input = input;
	}

	@Override
	public void setProcessor(FileProcessor processor) {
		fileProcessor = processor;
		origin = fileProcessor.getOrigin();
	}

	@Override
	public void setStartPosition(long position) {
		startPosition = position;
	}

	@Override
	public int getTotalExpected() {
		return expectedTotal;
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
		// A null or empty value writes nothing unless evenEmpty asks for an empty element.
		if (((value != null) && !value.isEmpty()) || evenEmpty) {
			xw.writeStartElement(nameSpace, name);
			if (value != null) {
				xw.writeCharacters(value);
			}
			xw.writeEndElement();
		}
	}
}
