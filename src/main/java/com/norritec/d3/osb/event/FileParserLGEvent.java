/*
 * Turns a tilde-separated device event file into one XML DeviceEvents document per detail record.
 * Each loadNextPortion call skips blank lines and header records. It then either converts the next
 * "D" record into lastPortion and counts it, or reads the "T" trailer for the expected total and
 * creation time and stops. The transaction ID comes from the first input line, read once when the
 * reader is first opened, and is written into every event. A record that fails is reported to the
 * file processor as an invalid row, wrapped by getCurrentInputPortion into a header and a trailer
 * line.
 */
package com.norritec.d3.osb.event;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d3.osb.common.BufferedReaderEx;
import com.norritec.d3.osb.common.FileParserLGGeneric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class FileParserLGEvent extends FileParserLGGeneric implements FileParser2 {
	
	/**
	 * Header line put in front of a single record when that record is reported as an invalid row.
	 */
	private static final String HEADER = "H~Event~1~1\r\n";
	
	/**
	 * Every %1$ refers to the single Calendar argument, giving local date, time and milliseconds,
	 * e.g. "T~1~<yyyy-mm-dd>T<hh:mm:ss>.<mmm>", which processRecordTrailer reads back.
	 */
	private static final String TRAILER_TEMPLATE = "T~1~%1$tFT%1$tT.%1$tL\r\n";
	
	private static final String RECORD_TYPE_DETAIL = "D";
	private static final String RECORD_TYPE_TRAILER = "T";
	private static final String RECORD_TYPE_HEADER = "H";

	private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/LandisGyrEvent";
	private static final String ROOT_ELM_NAME = "DeviceEvents";
	private static final String EVENT_ELM_NAME = "DeviceEvent";
	private static final String TRANSID_ELM_NAME = "TransactionId";
	
	/**
	 * Element names for detail fields by position; fields past the eleventh have no name and are
	 * not written.
	 */
	private static final String[] DETAIL_FIELD_NAMES = {"RecordType", "DeviceType", "DeviceIdentifier",
		"ServiceLocationId", "CommunicationModuleSerialNumber",
		"CategoryId", "Name", "CreationDateTime", "Severity", "StatusValue", "StatusDateTime", 
		};
	/**
	 * A detail record needs at least the fields up to CreationDateTime, indexes 0 to 7.
	 */
	private static final int DETAIL_FIELD_COUNT_MIN = 8; 
	/**
	 * Trailer fields are the record type, the expected total and the creation time.
	 */
	private static final int TRAILER_FIELD_COUNT = 3; 

	/**
	 * Stays empty when the first input line is a header record or has fewer than three fields.
	 */
	private String transactionId = "";
	private Date creationDateTime = null;

	@Override
	public byte[] getCurrentInputPortion() {
		// wrap the current record into a header and a trailer line
		StringBuilder sb = new StringBuilder(HEADER);
		sb.append(currentInputPortion.toString());
		sb.append("\r\n");
		// The trailer count is always 1, and its time is the moment of this call, not a time read
		// from the input.
		sb.append(String.format(TRAILER_TEMPLATE, Calendar.getInstance()));
		
		// The bytes are encoded with the platform default charset.
		return sb.toString().getBytes();
	}

	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.EVENT;
	}

	public int getTransactionCount(FileProcessor.TransactionType ttype) {
		// recordCount counts only detail records that produced XML; any other transaction type
		// gets 0.
		return ttype.equals(FileProcessor.TransactionType.EVENT) ? recordCount : 0;
	}

	public int getTotalExpected() {
		return expectedTotal;
	}

	/**
	 * At end of input it sets eof and leaves lastPortion null; after a trailer or a failed record
	 * it also returns with lastPortion null, but eof is unchanged.
	 */
	protected void loadNextPortion() throws IOException {
			lastPortion = null;
			boolean gotResult = false;
			BufferedReaderEx inpReader = getInputReader();
			while (!gotResult) {
				try {
					// The position is taken before each read, so a failed record is reported at
					// the offset where it began.
					curPortionStart = getPosition();
					String[] lgFields = tildeReader.read(inpReader, currentInputPortion);
					// A line counts as empty when it yields no fields or a single field made only
					// of spaces; only spaces are stripped, so tabs make a line count as non-empty.
					while ((lgFields!=null)
							&& ((lgFields.length==0)
									||((lgFields.length==1)&&(lgFields[0].replaceAll(" ","").length()==0)))) {
						// get rid of empty lines if any, no exceptions thrown
						curPortionStart = getPosition();
						lgFields = tildeReader.read(inpReader, currentInputPortion);
					}
					if (lgFields==null) {
						eof = true;
						gotResult = true;
					} else {
						// dispatch record types here
						if (RECORD_TYPE_HEADER.equals(lgFields[0])) {
							// just skip it
						} else if (RECORD_TYPE_DETAIL.equals(lgFields[0])) {
							lastPortion = processRecordDetail(lgFields);
							gotResult = true;
							recordCount++;
						} else if (RECORD_TYPE_TRAILER.equals(lgFields[0])){
							processRecordTrailer(lgFields);
							// stop reading after the trailer record
							break;
						} else {
							throw new Exception("Invalid input record");
						}
					}
				} catch (Exception ex) {
					// The failing record, wrapped by getCurrentInputPortion, is reported and
					// reading stops for this call.
					fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), ex.getMessage());
					break;
				}
			}
	}

	private void processRecordTrailer(String[] lgFields) throws Exception {
		if (lgFields.length<TRAILER_FIELD_COUNT) {
			throw new Exception("Invalid input record");
		}
		expectedTotal = Integer.parseInt(lgFields[1]);
		// DatatypeConverter parses xsd:dateTime text, such as the form TRAILER_TEMPLATE writes; a
		// malformed count or time throws, and the trailer is reported as an invalid row.
		creationDateTime = DatatypeConverter.parseDateTime(lgFields[2]).getTime();
	}

	private byte[] processRecordDetail(String[] lgFields) throws Exception {
		if (lgFields.length<DETAIL_FIELD_COUNT_MIN) {
			throw new Exception("Invalid input record");
		}
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter xw = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);

		xw.writeStartDocument();
		// setDefaultNamespace keeps elements in RESULT_NAMESPACE unprefixed, and
		// writeDefaultNamespace then emits the matching xmlns declaration on the root.
		xw.setDefaultNamespace(RESULT_NAMESPACE);
		xw.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
		xw.writeDefaultNamespace(RESULT_NAMESPACE);
		xw.writeStartElement(RESULT_NAMESPACE, EVENT_ELM_NAME);

		addElm(xw, RESULT_NAMESPACE, "Origin", origin, true);
		if (fileProcessor instanceof FileProcessor2) {
			String spExtRefId = ((FileProcessor2)fileProcessor).getServiceProviderExternalReferenceId();
			addElm(xw, RESULT_NAMESPACE, "ServProvExtRefId", spExtRefId, true);
		}
		addElm(xw, RESULT_NAMESPACE, TRANSID_ELM_NAME, transactionId, true);
		// Writes the shorter of the record and the name list: a 9-field record yields RecordType
		// through Severity, and a 14-field record stops at StatusDateTime.
		int fieldCount = lgFields.length<DETAIL_FIELD_NAMES.length ? lgFields.length : DETAIL_FIELD_NAMES.length;
		for (int i=0; i<fieldCount; i++) {
			addElm(xw, RESULT_NAMESPACE, DETAIL_FIELD_NAMES[i], lgFields[i], false);
		}
		// RawData holds the record text as read, after the named fields.
		addElm(xw, RESULT_NAMESPACE, "RawData", currentInputPortion.toString(), true);

		xw.writeEndElement();
		xw.writeEndElement();
		
		xw.writeEndDocument();
		xw.flush();
		xw.close();
		return stringWriter.toString().getBytes();
	}
	
	@Override
	protected BufferedReaderEx getInputReader() throws IOException {
		if (inputReader==null) {
			super.getInputReader();
			// read header record (first line in input)
			//   if it is header record - nothing else to do
			//   otherwise transaction ID is in there, put it to output transaction
			try {
				// A first line starting with "H" is a header record and carries no transaction ID.
				if (headerLine.startsWith(RECORD_TYPE_HEADER)) {
					// nothing
				} else {
					// Otherwise the first line is split like any record, and its third field is
					// taken as the transaction ID.
					String[] lgFields = tildeReader.read(new BufferedReaderEx(new ByteArrayInputStream(headerLine.getBytes())));
					if ((lgFields!=null) && (lgFields.length>2)) {
						transactionId = lgFields[2];
					}
				}
			} catch (Exception e) {	// on error ignore
				// ignore
			}
		}

		return inputReader;
	}

	public Date getCreationDateTime() {
		return creationDateTime;
	}

}
