package com.norritec.dg.osb.common;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the generic adapter's, the L+G and the Sensus parsers: loadNextPortion leaves the next
 * document in lastPortion, or sets eof.
 */
public abstract class FileParserGeneric implements FileParser {

	protected InputStream input;
	protected FileProcessor fileProcessor = null;
	protected String origin = "";
	protected long startPosition = 0;
	protected boolean eof = false;
	protected byte[] lastPortion = null;
	protected int expectedTotal = -1;

	protected abstract void loadNextPortion() throws IOException;

	@Override
	public InputStream getNextStream() throws IOException {
		InputStream retVal = null;
		if (!eof) {
			// cleared here, since the subclasses leave the previous document in place
			lastPortion = null;
			loadNextPortion();
			if (lastPortion != null) {
				retVal = new ByteArrayInputStream(lastPortion);
			}
		}
		return retVal;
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
}
