package com.norritec.d1.sgg.osb.common;

/**
 * The file processor the XML export parsers require.
 */
public interface FileProcessor3 extends FileProcessor2 {
}
