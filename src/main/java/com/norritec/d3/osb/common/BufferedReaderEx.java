package com.norritec.d3.osb.common;

import java.io.InputStream;

/**
 * The line reader of the L+G parsers; it is the one CharSVRecordReader reads.
 */
public class BufferedReaderEx extends com.norritec.d7.osb.csv.BufferedReaderEx {

	public BufferedReaderEx(InputStream input) {
		super(input);
	}
}
