package com.norritec.d5.osb.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads MV90 records, one per call and never ahead, and keeps the state of the channel being read:
 * its customer and channel header, and its raw records.
 */
public class BufferedReaderEx {

	public enum RecordType {
		CUSTOMER, HEADER, OPTIONAL, DATA, TRAILER, UNKNOWN, END
	}

	private static final int RECORD_SIZE = 214;

	private final InputStream input;
	private RecordType type = RecordType.UNKNOWN;
	private byte[] customerRecord = null;
	private byte[] channelHeaderRecord = null;
	private boolean headersProcessed = false;
	private boolean closesChannel = false;
	private int dataRecordCount = 0;
	private final ByteArrayOutputStream channelRecords = new ByteArrayOutputStream();

	public BufferedReaderEx(InputStream input) {
		this.input = input;
	}

	/**
	 * @return the next record, or null at the end of input
	 */
	public byte[] readRecord() throws IOException {
		// the records of a channel closed by the previous record are kept until now
		if (closesChannel) {
			startChannel();
		}
		closesChannel = false;
		byte[] record = input.readNBytes(RECORD_SIZE);
		if (record.length < RECORD_SIZE) {
			type = RecordType.END;
			return null;
		}
		int code = ((record[RECORD_SIZE - 2] & 0xFF) << 8) | (record[RECORD_SIZE - 1] & 0xFF);
		switch (code) {
		case 1:
			type = RecordType.CUSTOMER;
			customerRecord = record;
			newChannel();
			break;
		case 2:
			type = RecordType.HEADER;
			channelHeaderRecord = record;
			newChannel();
			break;
		case 101:
		case 102:
		case 110:
		case 111:
		case 112:
			type = RecordType.OPTIONAL;
			channelRecords.writeBytes(record);
			break;
		case 3:
			type = RecordType.DATA;
			channelRecords.writeBytes(record);
			dataRecordCount++;
			break;
		case 9999:
			type = RecordType.TRAILER;
			break;
		default:
			type = RecordType.UNKNOWN;
		}
		return record;
	}

	private void newChannel() {
		closesChannel = headersProcessed;
		if (!closesChannel) {
			startChannel();
		}
	}

	/**
	 * A channel's records start with its customer record, and with its header when a header starts
	 * it.
	 */
	private void startChannel() {
		channelRecords.reset();
		if (customerRecord != null) {
			channelRecords.writeBytes(customerRecord);
		}
		if (type == RecordType.HEADER) {
			channelRecords.writeBytes(channelHeaderRecord);
		}
	}

	public RecordType getType() {
		return type;
	}

	/**
	 * @return true when the customer record just read closes a channel whose output has started
	 */
	public boolean nextCustomerRecord() {
		return closesChannel;
	}

	/**
	 * @return true when the channel header just read closes a channel whose output has started
	 */
	public boolean nextChannelHeader() {
		return closesChannel;
	}

	public boolean getHeadersProcessed() {
		return headersProcessed;
	}

	public void setHeadersProcessed() {
		headersProcessed = true;
	}

	public void resetHeadersProcessed() {
		headersProcessed = false;
	}

	public byte[] getCustomerRecord() {
		return customerRecord;
	}

	public int getCustomerRecordSize() {
		return RECORD_SIZE;
	}

	public byte[] getChannelHeaderRecord() {
		return channelHeaderRecord;
	}

	public int getChannelHeaderRecordSize() {
		return RECORD_SIZE;
	}

	public int getRecordSize() {
		return RECORD_SIZE;
	}

	public void resetDataRecord() {
		dataRecordCount = 0;
	}

	/**
	 * @return the number of data records read since resetDataRecord
	 */
	public int getDataRecordCount() {
		return dataRecordCount;
	}

	/**
	 * @return the raw records of the channel being read: customer, channel header, optional headers
	 *         and data
	 */
	public byte[] getCurrentInputPortion() {
		return channelRecords.toByteArray();
	}
}
