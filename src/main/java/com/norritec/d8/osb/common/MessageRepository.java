package com.norritec.d8.osb.common;

/**
 * The messages the Itron parsers report with a rejected input.
 */
public final class MessageRepository {

	private MessageRepository() {
	}

	public static String payloadMissingRequestMetadata() {
		return "Invalid payload: RequestMetadata is missing";
	}

	public static String payloadIncorrectFormat() {
		return "Invalid payload: DataArrived/input/ReadDataCollection is missing or not in the data namespace";
	}
}
