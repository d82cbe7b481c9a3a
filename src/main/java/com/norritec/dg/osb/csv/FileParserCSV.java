/*
 * Reads comma-separated lines one at a time from the inherited input stream. Each usage ("U") or
 * event ("E") line becomes a marshalled XML Payload stored in lastPortion, while a trailer ("T")
 * line sets the creation time and expected total and marks end of input. loadNextPortion drives
 * the path: readFields applies the start offset once, then reads and splits a line, and
 * processData dispatches on the first field and counts usage and event records. Any exception on
 * that path is reported through fileProcessor.saveInvalidRow with the line's start position and
 * raw bytes instead of being thrown. Blank lines are skipped and not counted.
 */
package com.norritec.dg.osb.csv;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.dg.osb.common.FileParserGeneric;
import com.norritec.dg.osb.plain.EventType;
import com.norritec.dg.osb.plain.IntervalType;
import com.norritec.dg.osb.plain.ObjectFactory;
import com.norritec.dg.osb.plain.PayloadType;
import com.norritec.dg.osb.plain.UsageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class FileParserCSV extends FileParserGeneric implements FileParser2 {

	private static final String FIELD_SEPARATOR = ",";

	// Header record data
	private static final int HEADER_RECORDTYPE = 0;
	// Event
	private static final String RECORD_ID_EVENT = "E";
	/**
	 * Event records need at least 4 fields: type, date-time, device id and name; any further
	 * fields are ignored.
	 */
	private static final int HEADER_EVENT_LENGTH = 4;
	private static final int HEADER_EVENT_DATETIME = 1;
	private static final int HEADER_EVENT_DEVICEID = 2;
	private static final int HEADER_EVENT_NAME = 3;
	// Usage
	private static final String RECORD_ID_USAGE = "U";
	/**
	 * Usage records carry 6 fixed fields at indexes 0 to 5, and interval values start at index 6.
	 */
	private static final int HEADER_USAGE_LENGTH = 6;
	private static final int HEADER_USAGE_START = 1;
	private static final int HEADER_USAGE_END = 2;
	private static final int HEADER_USAGE_DEVICEID = 3;
	private static final int HEADER_USAGE_INTERVAL = 4;
	private static final int HEADER_USAGE_UOM = 5;

	// Trailer Record data
	private static final String RECORD_ID_TRAIL = "T";
	private static final int TRAIL_LENGTH = 3;
	private static final int TRAIL_CREATION = 1;
	private static final int TRAIL_TOTALRECORDS = 2;

	// separate by operating system
	protected String lineSeparator = System.getProperty("line.separator");
	// Date / Time
	private Date creationDateTime = null;
	/**
	 * Position reported by the file processor just before the current line was read; it is passed
	 * to saveInvalidRow for rejected lines.
	 */
	protected long curPortionStart = 0;
	/**
	 * The current line without its terminator, or null at end of input; it becomes the payload's
	 * RawData.
	 */
	protected String currentInputPortion = null;

	// Record type of currently processing record
	private RecordType currentType = RecordType.UNKNOWN;

	// Cache data reader
	private DataInputStream dataReader;
	/**
	 * Incremented only after a record of that type has been turned into XML, so rejected lines are
	 * not counted.
	 */
	private int eventCount = 0;
	private int usageCount = 0;
	ObjectFactory factory = new ObjectFactory();

	private enum RecordType {
		USAGE, EVENT, TRAIL, UNKNOWN
	}

	/**
	 * ServProvExtRefId is left unset when fileProcessor is not a FileProcessor2.
	 */
	private PayloadType createPayload() {
		PayloadType retVal = factory.createPayloadType();
		retVal.setOrigin(origin);
		// only a FileProcessor2 supplies the service provider reference
		if (fileProcessor instanceof FileProcessor2) {
			retVal.setServProvExtRefId(((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId());
		}
		retVal.setRawData(currentInputPortion);
		return retVal;
	}

	public Date getCreationDateTime() {
		return creationDateTime;
	}

	public byte[] getCurrentInputPortion() {
		byte[] retVal = null;
		if (currentInputPortion != null) {
			// readLine strips the line terminator, so the platform separator is appended to
			// rebuild the raw row; when no line has been read an empty array is returned.
			retVal = (currentInputPortion + lineSeparator).getBytes();
		} else {
			retVal = new byte[0];
		}
		return retVal;
	}

	public FileProcessor.TransactionType getCurrentTransactionType() {
		// Every type other than USAGE, including TRAIL and UNKNOWN, is reported as EVENT.
		return (currentType == RecordType.USAGE) ? FileProcessor.TransactionType.USAGE : FileProcessor.TransactionType.EVENT;
	}

	private RecordType getCurrentType(String recordTypeId) {
		RecordType retVal = RecordType.UNKNOWN;
		if (RECORD_ID_USAGE.equals(recordTypeId)) {
			retVal = RecordType.USAGE;
		} else if (RECORD_ID_EVENT.equals(recordTypeId)) {
			retVal = RecordType.EVENT;
		} else if (RECORD_ID_TRAIL.equals(recordTypeId)) {
			retVal = RecordType.TRAIL;
		} else {
			retVal = RecordType.UNKNOWN;
		}
		return retVal;
	}

	public long getPosition() {
		return fileProcessor.getCurrentInputPosition();
	}

	private DataInputStream getReader() {
		if (dataReader == null) {
			// Created on first use and then reused, so every read goes through the same wrapper
			// over input.
			dataReader = new DataInputStream(input);
		}
		return dataReader;
	}

	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		// Any type other than USAGE returns the event count.
		return type.equals(FileProcessor.TransactionType.USAGE) ? usageCount : eventCount;
	}

	/***
	 * Process record based on type
	 * 
	 * @param dataFields
	 *            array, one record's data
	 * @throws Exception
	 *             if the record type is unknown or the record is invalid
	 */
	private void processData(String[] dataFields) throws Exception {
		currentType = getCurrentType(dataFields[HEADER_RECORDTYPE]);
		// An unrecognized first field, such as "X", maps to UNKNOWN, and the default branch throws
		// so the line goes to saveInvalidRow.
		switch (currentType) {
		case USAGE:
			lastPortion = processUsageData(dataFields);
			usageCount++;
			break;
		case EVENT:
			lastPortion = processEventData(dataFields);
			eventCount++;
			break;
		case TRAIL:
			processTrailData(dataFields);
			// Reached only after the trailer parsed; if its fields fail to parse, the exception
			// skips this step and eof stays false.
			eof = true;
			break;
		default:
			throw new Exception("Invalid input record");
		}
	}

	/***
	 * Read from datafile, process and load record into fileProcessor object
	 */
	@Override
	protected void loadNextPortion() {
		// Exceptions from reading, parsing or marshalling all land in the catch, so the failing
		// line is saved as invalid and lastPortion is not assigned for it.
		try {
			// read next row
			String[] dataFields = this.readFields();
			// end of file
			if (dataFields == null) {
				eof = true;
			} else {
				processData(dataFields);
			}
		} catch (Exception ex) {
			// error
			fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), ex.toString());
		}
	}

	/**
	 * parse event data
	 */
	private byte[] processEventData(String[] data) throws Exception {
		if (data.length < HEADER_EVENT_LENGTH) {
			throw new Exception("Invalid input record");
		}

		EventType event = factory.createEventType();
		event.setRecordType(data[HEADER_RECORDTYPE]);
		event.setDateTime(data[HEADER_EVENT_DATETIME]);
		event.setDeviceId(data[HEADER_EVENT_DEVICEID]);
		event.setName(data[HEADER_EVENT_NAME]);

		PayloadType payload = createPayload();
		payload.setEvent(event);

		return GetPlainXMLBytes(factory.createPayload(payload));
	}

	/**
	 * parse trailer data
	 */
	private void processTrailData(String[] data) throws Exception {
		// Fewer than 3 fields, or a non-numeric time or total, throws, so a bad trailer is sent to
		// saveInvalidRow.
		if (data.length < TRAIL_LENGTH) {
			throw new Exception("Invalid input record");
		}

		// creation time is given in seconds
		creationDateTime = new Date(Long.valueOf(data[TRAIL_CREATION]) * 1000);
		expectedTotal = Integer.valueOf(data[TRAIL_TOTALRECORDS]);
	}

	/**
	 * parse usage data
	 */
	private byte[] processUsageData(String[] data) throws Exception {
		// The check is strict, so a usage line needs at least 7 fields, which means at least one
		// interval.
		if (data.length <= HEADER_USAGE_LENGTH) {
			throw new Exception("Invalid input record");
		}
		UsageType usage = factory.createUsageType();
		usage.setRecordType(data[HEADER_RECORDTYPE]);
		usage.setStartDateTime(data[HEADER_USAGE_START]);
		usage.setEndDateTime(data[HEADER_USAGE_END]);
		usage.setDeviceId(data[HEADER_USAGE_DEVICEID]);
		usage.setIntervalDuration(data[HEADER_USAGE_INTERVAL]);
		usage.setUOM(data[HEADER_USAGE_UOM]);

		usage.setIntervals(factory.createIntervalList());
		List<IntervalType> intervals = usage.getIntervals().getInterval();
		// each interval is "value" or "value:status"
		for (int i = HEADER_USAGE_LENGTH; i < data.length; i++) {
			IntervalType interval = factory.createIntervalType();
			// Example: "1.5:A" gives value 1.5 and status A, "2.0" gives a value only, and any
			// part after a second colon is dropped.
			String[] pair = data[i].split(":");
			interval.setValue(pair[0]);
			if (pair.length > 1) {
				interval.setStatus(pair[1]);
			}
			intervals.add(interval);
		}

		PayloadType payload = createPayload();
		payload.setUsage(usage);

		return GetPlainXMLBytes(factory.createPayload(payload));

	}

	/**
	 * Read one record (line)
	 * 
	 * @return the record's fields, or null at end of file
	 * @throws IOException
	 */
	private String[] readFields() throws IOException {
		String[] retVal = null;

		// The start offset is applied before the position is captured, so curPortionStart refers
		// to the line actually read.
		skipToStartPosition();
		// get file position for the portion start
		curPortionStart = getPosition();

		currentInputPortion = getReader().readLine();

		if (currentInputPortion != null) {
			// String.split drops trailing empty strings, so ",,," yields no fields and "a,,"
			// yields one.
			retVal = currentInputPortion.split(FIELD_SEPARATOR);
			// empty line
			if ((retVal.length == 0) || ((retVal.length == 1) && (retVal[0].replaceAll(" ", "").length() == 0))) {
				// Blank or all-space lines are skipped by reading the next line recursively, and
				// the recursive call records its own start position.
				curPortionStart = getPosition();
				retVal = readFields();
			}
		}
		return retVal;
	}

	/**
	 * skip to the start position
	 * 
	 * @throws IOException
	 */
	private void skipToStartPosition() throws IOException {
		if (startPosition > 0) {
			// Example: startPosition 101 skips 100 bytes, and resetting it to 0 makes later reads
			// continue from the current position.
			input.skip(startPosition - 1);
			// skip only once
			startPosition = 0;
		}
	}

	/***
	 * marshal payload to generate plain xml
	 */
	private static byte[] GetPlainXMLBytes(JAXBElement<PayloadType> payload) throws JAXBException {
		// A new JAXBContext for the plain package is built on every call, and the element is
		// marshalled under the Payload name it was created with.
		JAXBContext JContext = JAXBContext.newInstance("com.norritec.dg.osb.plain");
		Marshaller marshaller = JContext.createMarshaller();

		ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
		marshaller.marshal(payload, bos);
		return bos.toByteArray();
	}
}
