/*
 * Converts a tilde-separated meter usage file into one XML MeterReads document per record, in one
 * of two layouts chosen by the first record whose ID matches. Interval records become a list of
 * status/value rows, and scalar records become a fixed set of named readings plus extra fields.
 * loadNextPortion skips blank lines, dispatches each record on the sticky input type, stores the
 * XML in lastPortion and counts each record converted. The first input line, read once when the
 * reader opens, names the scalar extra fields by column position. A record that fails is reported
 * to the file processor as an invalid row and ends the call.
 */
package com.norritec.d3.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d3.osb.common.BufferedReaderEx;
import com.norritec.d3.osb.common.FileParserLGGeneric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class FileParserLGUsage extends FileParserLGGeneric implements FileParser {

	/**
	 * UNDEFINED holds before any record and UNKNOWN after an unrecognised ID; in both cases the
	 * next record's ID is checked again.
	 */
	private static enum InputType {
		UNDEFINED,
		UNKNOWN,
		INTERVAL,
		SCALAR
	}

	/**
	 * A last field ending in this character is treated as a checksum and kept out of the interval
	 * fields and rows.
	 */
	private static final String CHECK_SUMM_END_CHAR = "H";
	
	private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/LandisGyrUsage";

	private static final String ROOT_ELM_NAME = "MeterReads";
	private static final String READ_ELM_NAME = "MeterRead";
	private static final String DATA_ELM_NAME = "Data";
	private static final String ROW_ELM_NAME = "Row";
	private static final String VALUE_ATTR_NAME = "v";
	private static final String STATUS_ATTR_NAME = "s";
	private static final String EXTRAFIELDS_ELM_NAME = "ExtraFields";
	private static final String EXTRAFIELD_ELM_NAME = "ExtraField";
	private static final String FIELDNAME_ELM_NAME = "FieldName";
	private static final String FIELDVALUE_ELM_NAME = "FieldValue";

	/**
	 * Interval records have 14 fixed fields, indexes 0 to 13, before the status/value pairs start.
	 */
	private static final int INT_HEADER_FIELD_LENGTH = 14;
	/**
	 * Index of the Count field, the number of status/value pairs the record announces.
	 */
	private static final int INT_HEADER_FIELD_DATACOUNT_NUMBER = 12;
	/**
	 * Names for the fixed interval fields by position; the final "Data" entry is never written as
	 * a plain field.
	 */
	private static final String[] INT_FIELD_NAMES = {"RecordType", "RecordVersion", "TimeStamp",
			"Premise", "ESIID", "Provisioned", 
			"MeterID", "Purpose",
			"Comodity", "Units", "CalcConst", "Interval", "Count", "FirstIntervalDateTime", 
			"Data",
			};
	
	/**
	 * A scalar record may carry up to 255 fields after the 17 named ones, so 272 fields at most.
	 */
	private static final int INT_SCL_MAX_EXTRA_FIELDS = 255;
	private static final String[] SCL_FIELD_NAMES = {"RecordType",
			"Premise", "ESIID", "Provisioned", 
			"MeterID",
			"kWh", "TimeStamp", "Peak", "PeakDateTime", "Dmd",
			"TouA", "TouB", "TouC", "TouD", "TouE",
			"Volts", "PF",
			};
	/**
	 * Output order for the scalar fields: RecordType and TimeStamp first, then the others in input
	 * order. Each entry indexes both the name and the value, so names stay matched to their
	 * fields.
	 */
	private static final int[] SCL_FIELD_NAME_INDEX = {0, 6, 
			1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
			};
	
	private static final String RECORD_ID_INTERVAL = "MEPMD01";
	private static final String RECORD_ID_SCALAR = "EMED01";

	/**
	 * Once INTERVAL or SCALAR, it stays fixed for the rest of the input.
	 */
	private InputType currentType = InputType.UNDEFINED;
	
	/**
	 * Fields of the first input line; entries from index 17 onward name the scalar extra fields.
	 */
	private String[] headerLineFieldNames;

	public FileParserLGUsage() {
		super();
	}
	
	// Determine type of the input based on its record id
	private InputType getCurrentType(String recordId) {
		// After the first match, later record IDs are not checked, so in an interval file a record
		// starting with EMED01 is still parsed as interval data.
		if ((currentType==InputType.UNDEFINED) || (currentType==InputType.UNKNOWN)) {
			if (RECORD_ID_INTERVAL.equals(recordId)) {
				currentType = InputType.INTERVAL;
			} else if (RECORD_ID_SCALAR.equals(recordId)) {
				currentType = InputType.SCALAR;
			} else {
				currentType = InputType.UNKNOWN;
			}
		}
		return currentType;
	}
	
	private byte[] processIntervalData(String[] lgFields) throws Exception {
		if (lgFields.length<INT_HEADER_FIELD_LENGTH) {
			throw new Exception("Invalid input record");
		}

		int lenWOCheckSum = lgFields.length;
		// For example, a 20-field record whose last field ends in H gives lenWOCheckSum 19.
		if (lgFields[lgFields.length-1].endsWith(CHECK_SUMM_END_CHAR)) {
			--lenWOCheckSum;
		}
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter xw = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
		
		xw.writeStartDocument();
		xw.setDefaultNamespace(RESULT_NAMESPACE);
		xw.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
		xw.writeDefaultNamespace(RESULT_NAMESPACE);
		xw.writeStartElement(RESULT_NAMESPACE, READ_ELM_NAME);

		addElm(xw, RESULT_NAMESPACE, "Origin", origin, true);
		if (fileProcessor instanceof FileProcessor2) {
			String spExtRefId = ((FileProcessor2)fileProcessor).getServiceProviderExternalReferenceId();
			addElm(xw, RESULT_NAMESPACE, "ServProvExtRefId", spExtRefId, true);
		}

		int i;
		for (i=0; i<(INT_FIELD_NAMES.length-1); i++) {	// one less element is pushed because Data is a separate element
			// A 14-field record with a checksum has no FirstIntervalDateTime, so the loop stops
			// after Count.
			if (i<lenWOCheckSum) {
				addElm(xw, RESULT_NAMESPACE, INT_FIELD_NAMES[i], lgFields[i], false);
			} else {
				break;
			}
		}
		
		xw.writeStartElement(DATA_ELM_NAME);
		// A non-numeric Count throws and the record becomes an invalid row; a zero or negative
		// count writes an empty Data element.
		int dataNum = Integer.parseInt(lgFields[INT_HEADER_FIELD_DATACOUNT_NUMBER]);
		int j;
		for (i=0; i<dataNum; i++) {
			// Pair i starts at index 14+2i, status first, then value. With Count 4 and 21 fields
			// whose last is a checksum, lenWOCheckSum is 20: rows use fields 14/15, 16/17 and
			// 18/19, and the fourth pair (20/21) ends the loop.
			j = INT_HEADER_FIELD_LENGTH + i*2;
			// Fewer pairs than Count just shortens the list; pairs beyond Count are ignored.
			if ((j+1)>=lenWOCheckSum) {
				break;
			}
			xw.writeStartElement(RESULT_NAMESPACE, ROW_ELM_NAME);
			String value = lgFields[j+1];
			// An empty value or status leaves its attribute out rather than writing it empty.
			if (value.length()>0) {
				xw.writeAttribute(VALUE_ATTR_NAME, value);
			}
			String status = lgFields[j];
			if (status.length()>0) {
				xw.writeAttribute(STATUS_ATTR_NAME, status);
			}
			xw.writeEndElement();	// row
		}
		xw.writeEndElement();	// data
		addElm(xw, RESULT_NAMESPACE, "RawData", currentInputPortion.toString(), true);

		xw.writeEndElement();	// MeterRead
		xw.writeEndElement();	// MeterReads
		
		xw.writeEndDocument();
		xw.flush();
		xw.close();
		return stringWriter.toString().getBytes();
	}

	private byte[] processScalarData(String[] lgFields) throws Exception {
		// Records with fewer than 17 or more than 272 fields are rejected.
		if (lgFields.length<SCL_FIELD_NAMES.length) {
			throw new Exception("Invalid input record");
		}
		if (lgFields.length>(SCL_FIELD_NAMES.length+INT_SCL_MAX_EXTRA_FIELDS)) {
			throw new Exception("Invalid input record");
		}

		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter xw = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
		
		xw.writeStartDocument();
		xw.setDefaultNamespace(RESULT_NAMESPACE);
		xw.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
		xw.writeDefaultNamespace(RESULT_NAMESPACE);
		xw.writeStartElement(RESULT_NAMESPACE, READ_ELM_NAME);

		addElm(xw, RESULT_NAMESPACE, "Origin", origin, true);
		if (fileProcessor instanceof FileProcessor2) {
			String spExtRefId = ((FileProcessor2)fileProcessor).getServiceProviderExternalReferenceId();
			addElm(xw, RESULT_NAMESPACE, "ServProvExtRefId", spExtRefId, true);
		}
		
		for (int i=0; i<SCL_FIELD_NAMES.length; i++) {
			addElm(xw, RESULT_NAMESPACE, SCL_FIELD_NAMES[SCL_FIELD_NAME_INDEX[i]], lgFields[SCL_FIELD_NAME_INDEX[i]], false);
		}

		xw.writeStartElement(RESULT_NAMESPACE, EXTRAFIELDS_ELM_NAME);
		// Extra fields are paired by column with the header line's names. Values past the last
		// header name are not written, and a record shorter than the header line throws, so it is
		// reported as invalid.
		for (int i=SCL_FIELD_NAMES.length; i<headerLineFieldNames.length; i++) {
			xw.writeStartElement(RESULT_NAMESPACE, EXTRAFIELD_ELM_NAME);
			addElm(xw, RESULT_NAMESPACE, FIELDNAME_ELM_NAME, headerLineFieldNames[i], true);
			addElm(xw, RESULT_NAMESPACE, FIELDVALUE_ELM_NAME, lgFields[i], true);
			xw.writeEndElement();	// ExtraField
		}
		xw.writeEndElement();	// ExtraFields

		// RawData holds the record text as read, after the extra fields.
		addElm(xw, RESULT_NAMESPACE, "RawData", currentInputPortion.toString(), true);

		xw.writeEndElement();	// MeterRead
		xw.writeEndElement();	// MeterReads
		
		xw.writeEndDocument();
		xw.flush();
		xw.close();
		return stringWriter.toString().getBytes();
	}

	protected void loadNextPortion() throws IOException {
			lastPortion = null;
			boolean gotResult = false;
			BufferedReaderEx inpReader = getInputReader();
			while (!gotResult) {
				try {
					curPortionStart = getPosition();
					String[] lgFields = tildeReader.read(inpReader, currentInputPortion);
					// Lines yielding no fields, or one field made only of spaces, are skipped, and
					// curPortionStart moves past them.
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
						switch (getCurrentType(lgFields[0])) {
						case INTERVAL:
							lastPortion = processIntervalData(lgFields);
							gotResult = true;
							break;
						case SCALAR:
							lastPortion = processScalarData(lgFields);
							gotResult = true;
							break;
						default:
							// An unknown record ID throws before the count is incremented, so
							// recordCount covers converted records only.
							throw new Exception("Invalid input record");
						}
						recordCount++;
					}
				} catch (Exception ex) {
					// Reporting the failure also stops reading for this call, leaving lastPortion
					// null and eof unset.
					fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), ex.getMessage());
					break;
				}
			}
	}
	
	@Override
	protected BufferedReaderEx getInputReader() throws IOException {
		if (inputReader==null) {
			super.getInputReader();
			// The first line is split once here, so scalar records can name their extra fields.
			headerLineFieldNames = tildeReader.read(new BufferedReaderEx(new ByteArrayInputStream(headerLine.getBytes())));
		}
		return inputReader;
	}
	
	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.USAGE;
	}

	public int getTransactionCount(FileProcessor.TransactionType ttype) {
		// Only the USAGE type gets the count of converted records; any other type gets 0.
		return ttype.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
	}

}
