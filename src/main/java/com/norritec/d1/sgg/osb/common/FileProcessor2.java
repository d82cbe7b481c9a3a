package com.norritec.d1.sgg.osb.common;

/**
 * A file processor that knows the service provider the file comes from.
 */
public interface FileProcessor2 extends FileProcessor {

	/**
	 * @return the service provider's external reference id, or null when none was given
	 */
	String getServiceProviderExternalReferenceId();
}
