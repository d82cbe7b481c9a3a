package com.norritec.d5.osb.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

/**
 * Reads the fields of an MV90 record one after another, and the interval slots of a channel's data
 * records as its channel header describes them.
 */
public class MV90RecordReader {

	private static final int INTERVAL_DATA_SIZE = 192;
	private static final String STATUS_PRESENT = "Y";

	private byte[] row = null;
	private int rowSize = 0;
	private int fieldStart = 0;
	private boolean channelStatus = false;
	private boolean intervalStatus = false;
	private double pulseMultiplier = 1;
	private double pulseOffset = 0;
	private boolean lastDataRecord = false;

	public MV90RecordReader() {
	}

	/**
	 * @return the next record, or null at the end of input
	 */
	public byte[] read(BufferedReaderEx reader) throws IOException {
		return reader.readRecord();
	}

	/**
	 * Starts reading fields at the first byte of the row.
	 */
	public boolean startStringRow(byte[] row, int size) {
		this.row = row;
		this.rowSize = size;
		this.fieldStart = 0;
		return (row != null) && (row.length >= size);
	}

	private boolean hasBytes(int width) {
		return fieldStart + width <= rowSize;
	}

	/**
	 * @return the next field as trimmed text, or null when the row has fewer bytes left
	 */
	public String getStringFields(int width) {
		if (!hasBytes(width)) {
			return null;
		}
		String value = new String(row, fieldStart, width, StandardCharsets.US_ASCII).trim();
		fieldStart += width;
		return value;
	}

	/**
	 * Reads a date of width 6 (MMddyy), 10 (MMddyyHHmm) or 12 (MMddyyHHmmss) and writes it in ISO
	 * form; a blank field gives "".
	 */
	public String getDateField(int width) throws java.text.ParseException {
		String value = getStringFields(width);
		if ((value == null) || value.isEmpty()) {
			return value;
		}
		SimpleDateFormat input = new SimpleDateFormat("MMddyyHHmmss".substring(0, width));
		input.setLenient(false);
		SimpleDateFormat output = new SimpleDateFormat((width == 6) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss");
		return output.format(input.parse(value));
	}

	/**
	 * Reads a number with implied decimals, unless its text holds the decimal character; a blank
	 * field gives 0.
	 */
	public double getDoubleFields(int width, int decimals, byte decimalChar) {
		String value = getStringFields(width);
		if ((value == null) || value.isEmpty()) {
			return 0;
		}
		if (value.indexOf(decimalChar) >= 0) {
			return Double.parseDouble(value.replace((char) decimalChar, '.'));
		}
		return Long.parseLong(value) / Math.pow(10, decimals);
	}

	/**
	 * Takes the channel header's settings for the channel's data records.
	 */
	public void setChannelRecordData(String dataType, String intervalStatus, String channelStatus,
			double pulseMultiplier, double pulseOffset) {
		this.intervalStatus = STATUS_PRESENT.equals(intervalStatus);
		this.channelStatus = STATUS_PRESENT.equals(channelStatus);
		this.pulseMultiplier = pulseMultiplier;
		this.pulseOffset = pulseOffset;
	}

	/**
	 * @return the number of interval slots in a data record: a 4-byte value and the status fields
	 *         the channel has
	 */
	public int getNumberOfIntervals() {
		return INTERVAL_DATA_SIZE / (4 + (channelStatus ? 2 : 0) + (intervalStatus ? 2 : 0));
	}

	private long getUnsigned(int width) {
		long value = 0;
		for (int i = 0; i < width; i++) {
			value = (value << 8) | (row[fieldStart++] & 0xFF);
		}
		return value;
	}

	/**
	 * Reads the next interval value, a signed 4-byte number, and converts it with the channel's
	 * pulse multiplier and offset. The value 0xFFFFFFFF marks the end of the channel's data.
	 */
	public String getNumericField() {
		int raw = (int) getUnsigned(4);
		lastDataRecord = (raw == 0xFFFFFFFF);
		return String.valueOf(raw * pulseMultiplier + pulseOffset);
	}

	public boolean isLastDataRecord() {
		return lastDataRecord;
	}

	public boolean hasChannelStatusCodes() {
		return channelStatus;
	}

	public boolean hasIntervalStatusCodes() {
		return intervalStatus;
	}

	/**
	 * @return the next status field, an unsigned 2-byte number
	 */
	public int getStatusField() {
		return (int) getUnsigned(2);
	}

	/**
	 * @return 1 when the bit is set in value, else 0
	 */
	public int testBitOn(int value, int bit) {
		return (value >> bit) & 1;
	}

	/**
	 * @return the bytes as upper-case hex
	 */
	public StringBuffer getRawData(byte[] data) {
		StringBuffer hex = new StringBuffer(data.length * 2);
		for (byte b : data) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex;
	}
}
