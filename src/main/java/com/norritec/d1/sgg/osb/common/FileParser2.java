package com.norritec.d1.sgg.osb.common;

import java.util.Date;

/**
 * A parser whose file states when it was created.
 */
public interface FileParser2 extends FileParser {

	/**
	 * @return the creation date the file gives, or null while it is not known
	 */
	Date getCreationDateTime();
}
