package com.norritec.d6.osb.common;

import java.io.InputStream;

/**
 * The line reader of the Sensus parsers; it is the one CharSVRecordReader reads.
 */
public class BufferedReaderEx extends com.norritec.d3.osb.common.BufferedReaderEx {

	public BufferedReaderEx(InputStream input) {
		super(input);
	}
}
