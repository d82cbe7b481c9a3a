/*
 * Converts an MV90 fixed-width usage file into one XML document per metering channel, and
 * getNextStream hands these out one at a time. BufferedReaderEx sorts each record into customer,
 * channel header, optional header, data or trailer, and MV90RecordReader cuts fields from the
 * record by width. processMV90File reads records and writes them through the helper methods into a
 * new stream writer until a new customer or channel, the trailer, or an error ends the document.
 * endElementCnt counts the elements left open across the helpers, so processEndofChannel can close
 * all of them. The input stream, the processor and any start position must be set before the first
 * getNextStream call.
 */
package com.norritec.d5.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d5.osb.common.BufferedReaderEx;
import com.norritec.d5.osb.common.MV90RecordReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;

public class FileParserMV90Usage implements FileParser2 {
	private static final String ERROR_INVALID_RECORD = "Invalid input record";

	protected static final String ELM_ORIGIN_NAME = "Origin";
	protected static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
	protected static final String RAW_ELM_NAME = "RawData";

	/**
	 * Type codes used in the TYPE_INDEX arrays; any other code, including 0, is read as a plain
	 * string field.
	 */
	private static final int dateField = 2;
	private static final int doubleField = 3;

	private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/MV90Usage";

	// MV90 record names to be used as xml tags.
	private static final String ROOT_ELM_NAME = "MV90_DATA";
	private static final String CUSTOMER_NODE = "CUSTOMER_RECORD";
	private static final String CHANNEL_HEADER_NODE = "CHANNEL_HEADER_RECORD";

	private static final String[] CUSTOMER_RECORD_FIELD_NAMES = { "CM_CUSTID", "CM_NAME", "CM_ADDR1", "CM_ADDR2",
			"CM_ACCOUNT", "PADDING", "CM_CYCLE", "CM_CALMONTH", "CM_LOGCHANS", "TRANSTYP", "CM_APPLCODE", "TA_START",
			"TA_STOP", "XF_NAME", "XF_UPLD", "DR_NOTE", "CM_SIC", "CM_RATE" };
	// Data type
	// 1 = String
	// 2 = date
	// 3 = double, using decimal position in decimal index
	private static final int[] CUSTOMER_RECORD_FIELD_INDEX = { 20, 20, 20, 20, 20, 4, 2, 1, 4, 2, 2, 10, 10, 12, 1, 40, 8,
			6, 10, 2 };
	/**
	 * Type code for each customer field, matched to CUSTOMER_RECORD_FIELD_NAMES by position;
	 * TA_START and TA_STOP, at positions 11 and 12, are the date fields.
	 */
	private static final int[] CUSTOMER_RECORD_TYPE_INDEX = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0, 0 };

	private static final String[] CHANNEL_RECORD_FIELD_NAMES = { "DC_CUSTID", "DC_RECID", "DC_GROUP", "DC_METERID",
			"TA_START", "TA_STOP", "DR_DSTTIME", "DSTTYPE", "DC_PYSCHAN", "DC_LOGCHAN", "DC_UMCODE", "CHANSTAT",
			"INTSTAT", "DC_REGTYPE", "STRTMTR", "STOPMTR", "DC_VDEMAND", "DC_MMULT", "DC_PMULT", "DC_POFFS",
			"DC_PTRATIO", "DC_SERVTYPE", "PULSES", "DR_INPHR", "PRIDES", "SECDES", "XFSEQ", "STATUS", "DR_DEVSN",
			"DR_TDATE", "DC_NDIALS", "DC_FLOW", "DC_KVASET", "ORIGIN", "LOGCHAN", "DATA_TYPE" };
	// Data type
	// 1 = String
	// 2 = date
	// 3 = double, using decimal position in decimal index
	private static final int[] CHANNEL_RECORD_FIELD_INDEX = { 20, 14, 6, 12, 10, 10, 10, 1, 2, 2, 2, 1, 1, 1, 10, 10, 10,
			10, 10, 10, 10, 1, 10, 2, 6, 6, 2, 2, 8, 6, 1, 1, 2, 1, 1, 1, 2 };
	/**
	 * Type code for each of the 36 channel fields: positions 4 to 6 and 29 are dates, and
	 * positions 16 to 20 (DC_VDEMAND through DC_PTRATIO) are decimals.
	 */
	private static final int[] CHANNEL_RECORD_TYPE_INDEX = { 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3,
			1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 0 };
	/**
	 * Decimal places for each double field, by position; for example, DC_PMULT uses 5 and DC_POFFS
	 * uses 4.
	 */
	private static final int[] CHANNEL_RECORD_DECIMAL_INDEX = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 5,
			4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final String CHANNEL_HEADER_NODE_101 = "CHANNEL_HEADER_RECORD_101";
	private static final String[] CHANNEL_HEADER_OPTIONAL_101_NAMES = { "DC_CUSTID", "DC_RECID", "DC_GROUP",
			"DC_METERID", "DC_REGTYPE", "NRSTRTMTR", "NRSTOPMTR", "NR_VDEMAND", "NR_MMULT" };
	/**
	 * Field widths by position. Only the first nine are read as named fields. All the optional
	 * layouts add up to 214 bytes, and their last 2 bytes hold the record code that
	 * processMV90File decodes.
	 */
	private static final int[] CHANNEL_HEADER_OPTIONAL_101_INDEX = { 20, 14, 6, 12, 1, 10, 10, 10, 10, 119, 2 };

	private static final String CHANNEL_HEADER_NODE_102 = "CHANNEL_HEADER_RECORD_102";
	private static final String[] CHANNEL_HEADER_OPTIONAL_102_NAMES = { "DC_CUSTID", "DC_RECID", "DC_GROUP",
			"DC_METERID", "DC_REGTYPE", "MRSTRTMTR", "MRSTOPMTR", "MR_VDEMAND", "MR_MMULT", "MR_NDIALS", "MR_SEQ",
			"MR_UOM", "MR_ADDFLAG" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_102_INDEX = { 20, 14, 6, 12, 1, 10, 10, 10, 10, 1, 2, 2, 1, 113,
			2 };

	private static final String CHANNEL_HEADER_NODE_110 = "CHANNEL_HEADER_RECORD_110";
	private static final String[] CHANNEL_HEADER_OPTIONAL_110_NAMES = { "DC_CUSTID", "DC_RECID", "SU_ADATA1",
			"SU_ADATA2", "SU_ADATA3", "SU_ADATA4" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_110_INDEX = { 20, 14, 30, 30, 30, 30, 58, 2 };

	private static final String CHANNEL_HEADER_NODE_111 = "CHANNEL_HEADER_RECORD_111";
	private static final String[] CHANNEL_HEADER_OPTIONAL_111_NAMES = { "DC_CUSTID", "DC_RECID", "SU_ADATA1",
			"SU_ADATA2", "SU_ADATA3", "SU_ADATA4", "SU_ADATA5", "SU_ADATA6", "SU_ADATA7", "SU_ADATA8", "SU_ADATA9",
			"SU_ADATA10" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_111_INDEX = { 20, 14, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 78,
			2 };

	private static final String CHANNEL_HEADER_NODE_112 = "CHANNEL_HEADER_RECORD_112";
	private static final String[] CHANNEL_HEADER_OPTIONAL_112_NAMES = { "DC_CUSTID", "DC_RECID", "SU_NDATA1",
			"SU_NDATA2", "SU_NDATA3", "SU_NDATA4", "SU_NDATA5", "SU_NDATA6", "SU_NDATA7", "SU_NDATA8", "SU_NDATA9",
			"SU_NDATA10" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_112_INDEX = { 20, 14, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			78, 2 };

	private static final String[] DATA_RECORD_NAMES = { "CM_CUSTID", "INTERVAL", "RECORDING", "VALUE",
			"CHANNEL_STATUS", "INTERVAL_STATUS" };
	private static final int[] DATA_RECORD_INDEX = { 20, 192 };

	private static final String[] TRAILER_RECORD_FIELD_NAMES = { "CUSTID", "TOTCUST", "TOTREC", "PADDING", "XF_TSTAMP" };
	/**
	 * Widths of the trailer fields in order. TOTCUST (10 wide) and XF_TSTAMP (12 wide) are the
	 * only ones parsed.
	 */
	private static final int[] TRAILER_RECORD_FIELD_INDEX = { 20, 10, 10, 160, 12 };
	private static final String STATUS = "STATUS";
	/**
	 * Prefix added to the bit numbers written under CHANNEL_STATUS, so they can be told apart from
	 * interval status bits.
	 */
	private static final String E_STATUS = "C";
	private static final String PADDING = "PADDING";

	private FileProcessor fileProcessor = null;
	protected String origin = "";
	/**
	 * Bytes to skip on the raw input the first time the reader is created; after that skip it is
	 * reset to 0.
	 */
	private long startPosition = 0;
	private BufferedReaderEx inputReader = null;
	/**
	 * Set by the trailer or by any failure. Once set, getNextStream returns null without reading
	 * more.
	 */
	private boolean eof = false;
	private InputStream input;
	/**
	 * The last finished XML document as UTF-8 bytes, or null when the last attempt failed or hit
	 * the end.
	 */
	private byte[] lastPortion = null;
	/**
	 * Processor position taken before each record read, so a failing record can be saved together
	 * with where it started.
	 */
	private long curPortionStart = 0;
	/**
	 * Number of channel documents produced successfully; it is reported as the USAGE transaction
	 * count.
	 */
	private int recordCount = 0;

	private MV90RecordReader mv90Reader = null;
	/**
	 * Elements opened and not yet closed in the current document; processEndofChannel closes
	 * whatever remains and brings it back to 0.
	 */
	private int endElementCnt = 0;
	/**
	 * Decimal separator passed to getDoubleFields for the channel header decimal fields.
	 */
	private byte decimalChar = '.';
	/**
	 * Stays -1 until a trailer with a numeric TOTCUST has been parsed.
	 */
	private int totalCustomers = -1;
	private Date trailRecordTimestamp = null;

	/**
	 * A single record reader is used for the whole file; the channel settings it receives from
	 * processHeaderData carry over to that channel's data records.
	 */
	public FileParserMV90Usage() {
		super();
		mv90Reader = new MV90RecordReader();
	}

	@Override
	public byte[] getCurrentInputPortion() {
		// Valid only after getNextStream has created the reader; it returns the raw bytes of the
		// record read last.
		return inputReader.getCurrentInputPortion();
	}

	@Override
	public InputStream getNextStream() throws IOException {
		InputStream retVal = null;

		// After eof, no more reading is attempted and null marks the end of input.
		if (!eof) {
			loadNextPortion();
			if (lastPortion != null) {
				retVal = new ByteArrayInputStream(lastPortion);
			}
		}

		return retVal;
	}

	@Override
	public long getPosition() {
		// Requires setProcessor to have been called first.
		return fileProcessor.getCurrentInputPosition();
	}

	@Override
	public void setInputStream(InputStream input) {
		this.input = input;
	}

	@Override
	public void setProcessor(FileProcessor processor) {
		fileProcessor = processor;
		// The origin is captured once here and written into every customer node.
		origin = fileProcessor.getOrigin();
	}

	@Override
	public void setStartPosition(long position) {
		startPosition = position;

	}

	@Override
	public int getRecordCountUsage() {
		return recordCount;
	}

	private BufferedReaderEx getInputReader() throws IOException {
		// The reader is created lazily on the first read, so setInputStream and setStartPosition
		// take effect only if they are called before that read.
		if (inputReader == null) {
			inputReader = new BufferedReaderEx(input);

			if (startPosition > 0) {
				// The skip happens once, then startPosition is set to 0 so that later calls do not
				// skip again.
				IOUtils.skip(input, startPosition);
				startPosition = 0;
			}
		}

		return inputReader;
	}

	// Output the status integer value and the number of each bit that is on.
	private void processStatus(int iStatus, String rootName, String statusName, XMLStreamWriter writer) throws Exception {
		// For example, if testBitOn reports bits 0 and 2 for a channel status, the output holds
		// the whole status value followed by elements C0 and C2.
		writer.writeStartElement(RESULT_NAMESPACE, rootName);
		addElm(writer, statusName, Integer.toString(iStatus), false);
		// Only the low 16 bit positions are checked.
		for (int i = 0; i < 16; i++) {
			int status = mv90Reader.testBitOn(iStatus, i);
			if (status != 0) {
				String value = Integer.toString(i);
				if (rootName.equals(DATA_RECORD_NAMES[4])) {
					value = E_STATUS + value;
				}
				addElm(writer, statusName, value, false);
			}
		}

		writer.writeEndElement();
	}

	// Load the customer record with MV90 data and write out a customer node in a
	// mv90 xml file.
	private boolean processCustomerData(byte[] lgFields, int size, XMLStreamWriter writer) throws Exception {
		// A record shorter than the size the reader reports is rejected before any output is
		// written.
		if (lgFields.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// Each document begins here, so the customer record is always the first content, and root
		// and customer node stay open for the channel data that follows.
		writer.writeStartDocument();
		writer.setDefaultNamespace(RESULT_NAMESPACE);

		writer.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
		endElementCnt++;
		writer.writeDefaultNamespace(RESULT_NAMESPACE);
		writer.writeStartElement(RESULT_NAMESPACE, CUSTOMER_NODE);
		endElementCnt++;

		// Origin and the service provider reference are written even when empty, so these elements
		// are always present.
		addElm(writer, ELM_ORIGIN_NAME, origin, true);
		if (fileProcessor instanceof FileProcessor2) {
			String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
			addElm(writer, OUTPUT_ELM_SP_EXT_REF_ID, spExtRefId, true);
		}

		// Get the field from the string according to the field
		// position in the string.
		if (!mv90Reader.startStringRow(lgFields, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// Every named field is read, CM_RATE last. The row's byte length only limits very short rows.
		for (int i = 0; (i < CUSTOMER_RECORD_FIELD_NAMES.length) && (i < lgFields.length); i++) {
			String value = "";

			// getDateField and getStringFields take only a width, so fields must be read in table
			// order for each one to start where the last ended.
			if (CUSTOMER_RECORD_TYPE_INDEX[i] == dateField) {
				value = mv90Reader.getDateField(CUSTOMER_RECORD_FIELD_INDEX[i]);
			} else {
				value = mv90Reader.getStringFields(CUSTOMER_RECORD_FIELD_INDEX[i]);
			}

			// PADDING is still read, to move past its bytes, but it does not become an element.
			if (!CUSTOMER_RECORD_FIELD_NAMES[i].equals(PADDING)) {
				addElm(writer, CUSTOMER_RECORD_FIELD_NAMES[i], value, true);
			}
		}

		return true;
	}

	// Load the channel header record with MV90 data and write out a header node in a
	// mv90 xml file.
	private boolean processHeaderData(byte[] lgFields, int size, XMLStreamWriter writer) throws Exception {
		if (lgFields.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		double d_value;
		String mv90DataType = "";
		String mv90ChannelStatus = "N";
		String mv90IntervalStatus = "N";

		// The defaults 1 and 0 apply unless the header holds a nonzero multiplier or offset, so a
		// zero value in the file is never passed on.
		double pulseMultiplier = 1;
		double pulseOffset = 0;

		// Store MV90 Data to output xml.
		writer.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE);
		endElementCnt++;
		if (!mv90Reader.startStringRow(lgFields, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// Get the field from the string according to the field
		// position in the string.
		for (int i = 0; i < CHANNEL_RECORD_FIELD_NAMES.length; i++) {
			String value = "";
			if (CHANNEL_RECORD_TYPE_INDEX[i] == dateField) {
				value = mv90Reader.getDateField(CHANNEL_RECORD_FIELD_INDEX[i]);
			} else if (CHANNEL_RECORD_TYPE_INDEX[i] == doubleField) {
				// The decimal index gives the implied decimal places, and decimalChar is the
				// separator.
				d_value = mv90Reader.getDoubleFields(CHANNEL_RECORD_FIELD_INDEX[i], CHANNEL_RECORD_DECIMAL_INDEX[i],
						decimalChar);
				if (d_value != 0 && CHANNEL_RECORD_FIELD_NAMES[i].equals("DC_PMULT")) {
					pulseMultiplier = d_value;
				} else if (d_value != 0 && CHANNEL_RECORD_FIELD_NAMES[i].equals("DC_POFFS")) {
					pulseOffset = d_value;
				}
				// Decimals are written in Java's double text form, for example 1.0.
				value = String.valueOf(d_value);
			} else {
				value = mv90Reader.getStringFields(CHANNEL_RECORD_FIELD_INDEX[i]);
			}
			// Every channel header field is written, even when empty.
			addElm(writer, CHANNEL_RECORD_FIELD_NAMES[i], value, true);
			// Data type, channel status and interval status are kept so that setChannelRecordData
			// can set up how the data records that follow are decoded.
			if (CHANNEL_RECORD_FIELD_NAMES[i] == "DATA_TYPE") {
				mv90DataType = value;
			}
			if (CHANNEL_RECORD_FIELD_NAMES[i] == "CHANSTAT") {
				mv90ChannelStatus = value;
			}
			if (CHANNEL_RECORD_FIELD_NAMES[i] == "INTSTAT") {
				mv90IntervalStatus = value;
			}
		}

		// For multiplier and offset conversion.
		mv90Reader.setChannelRecordData(mv90DataType, mv90IntervalStatus, mv90ChannelStatus, pulseMultiplier,
				pulseOffset);
		return true;
	}

	// Load the data interval record with MV90 data and write out the interval
	// node in a mv90 xml file.
	private boolean processDataRecord(byte[] lgFields, int size, XMLStreamWriter writer) throws Exception {
		if (lgFields.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		if (!mv90Reader.startStringRow(lgFields, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// Get customerid to ensure sufficient column for interaction
		String value = mv90Reader.getStringFields(DATA_RECORD_INDEX[0]);

		// A missing customer id means the record is too short to hold interval data.
		if (value == null) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// Start the interval tag the first time it is seen after the header
		if (inputReader.getDataRecordCount() == 1) {
			// INTERVAL is opened once per channel, on its first data record, and stays open until
			// processEndofChannel, so later data records add RECORDING elements inside it.
			writer.writeStartElement(RESULT_NAMESPACE, DATA_RECORD_NAMES[1]);
			endElementCnt++;
		}

		//
		// Get the interval information from the string according to the
		// position in the string until the end of channel.
		//
		for (int v = 0; v < mv90Reader.getNumberOfIntervals(); v++) {
			// get the cumulative numeric data
			value = mv90Reader.getNumericField();
			// The interval loop ends early once the reader marks the last data value of the
			// channel, so no empty RECORDING is written.
			if (mv90Reader.isLastDataRecord())
				break;
			writer.writeStartElement(RESULT_NAMESPACE, DATA_RECORD_NAMES[2]);
			endElementCnt++;
			// An empty value leaves out VALUE, but the RECORDING element is still written.
			addElm(writer, DATA_RECORD_NAMES[3], value, false);

			// Get the interval and channel status codes.
			if (mv90Reader.hasChannelStatusCodes()) {
				// Both status reads use the same no-argument getStatusField, so which status each
				// one gets depends on this order: channel first, then interval. A status of 0
				// writes no element.
				int bitstatus = mv90Reader.getStatusField();
				if (bitstatus > 0) {
					// call status handler
					processStatus(bitstatus, DATA_RECORD_NAMES[4], STATUS, writer);
				}
			}
			if (mv90Reader.hasIntervalStatusCodes()) {
				int bitstatus = mv90Reader.getStatusField();
				if (bitstatus > 0) {
					// call status handler
					processStatus(bitstatus, DATA_RECORD_NAMES[5], STATUS, writer);
				}
			}
			// Each RECORDING is closed within its own pass, so only INTERVAL stays open between
			// data records.
			writer.writeEndElement();
			endElementCnt--;
		}

		return true;
	}

	// Close the open channel elements, add the raw data and close the remaining
	// elements.
	private boolean processEndofChannel(XMLStreamWriter writer) {
		try {

			// With data records present, these two calls close INTERVAL and CHANNEL_HEADER_RECORD,
			// so RawData goes inside the customer node before it and the root are closed.
			writer.writeEndElement();
			endElementCnt--;
			writer.writeEndElement();
			endElementCnt--;

			// The raw data is built from the bytes of the record that ended the channel.
			StringBuffer hexData = mv90Reader.getRawData(inputReader.getCurrentInputPortion());
			addElm(writer, RAW_ELM_NAME, hexData.toString(), true);

			// Closes whatever is still open, normally the customer node and the root, leaving the
			// count at 0 for the next document.
			while (endElementCnt > 0) {
				writer.writeEndElement();
				endElementCnt--;
			}

			// Clearing the flag makes the next optional or data record write the customer and
			// header nodes again for the new channel.
			inputReader.resetHeadersProcessed();

			return true;

		} catch (Exception e) {
			// Any writer failure here only produces false, and the callers in processMV90File do
			// not check it.
			return false;
		}
	}

	// Write the customer and channel header nodes for the current channel.
	private boolean processNextPlainXML(BufferedReaderEx inpReader, XMLStreamWriter writer) {
		try {
			// Uses the customer and channel header records the reader holds, not the record just
			// read.
			if (!processCustomerData(inpReader.getCustomerRecord(), inpReader.getCustomerRecordSize(), writer)) {
				throw new Exception(ERROR_INVALID_RECORD);
			}

			if (!processHeaderData(inpReader.getChannelHeaderRecord(), inpReader.getChannelHeaderRecordSize(), writer)) {
				throw new Exception(ERROR_INVALID_RECORD);
			}
			// Marking headers as processed stops a second customer and header block for the same
			// channel.
			inpReader.setHeadersProcessed();

			return true;
		}

		catch (Exception ex) {
			// Any failure becomes false, which both callers turn into an invalid record.
			return false;
		}
	}

	// Process MV90 raw data only if you successfully reach end of record or end
	// of cycle.
	// Otherwise return nothing.
	private void loadNextPortion() {
		// Any failure yields null, which getNextStream passes on as the end of input. A record
		// that fails, or a failed read, has been saved as an invalid row by processMV90File.
		lastPortion = null;
		try {
			lastPortion = processMV90File();
		} catch (Exception e) {
			lastPortion = null;
		}
	}

	// Process MV90 raw data as long as they are valid.
	private byte[] processMV90File() throws IOException {
		boolean gotResult = false;
		boolean caughtException = false;

		BufferedReaderEx inpReader = getInputReader();
		// Resets the reader's data record count, so the first data record of this document opens
		// INTERVAL.
		inputReader.resetDataRecord();

		try {
			StringWriter stringWriter = new StringWriter();
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);

			while (!gotResult) {
				// The position is taken before the read, so a saved invalid row points at the
				// start of the failing record.
				curPortionStart = getPosition();
				byte[] lgFields = mv90Reader.read(inpReader);
				try {
					// The reader sets the record type during the read above, so getType describes
					// lgFields.
					switch (inputReader.getType()) {
					case CUSTOMER:
						// check for multiple customer.
						if (inputReader.nextCustomerRecord()) {
							// A new customer record after one that was already open ends the
							// current document; the new customer is written in the next call.
							processEndofChannel(writer);
							gotResult = true;
						}
						break;
					case HEADER:
						// A new channel header likewise closes the current channel; its nodes are
						// written in the next call, once headersProcessed has been cleared.
						if (inputReader.nextChannelHeader()) {
							// check for next channel identifier.
							processEndofChannel(writer);
							gotResult = true;
						}
						break;
					case OPTIONAL:
						// An optional record can be the first record after the headers, so it
						// writes the customer and header nodes when they are not yet written.
						if (!inputReader.getHeadersProcessed() && !processNextPlainXML(inputReader, writer)) {
							throw new Exception(ERROR_INVALID_RECORD);
						}
						int size = inpReader.getRecordSize();
						// The record code is the last two bytes read big-endian; for example,
						// bytes 0x00 and 0x65 give 101.
						int code = ((lgFields[size - 2] & 0xFF) << 8) | (lgFields[size - 1] & 0xFF);
						processOptionalHeaderRecord(lgFields, size, code, writer);
						break;
					case DATA:
						// Customer and header records are only held by the reader. They are
						// written when the first optional or data record of a channel arrives,
						// once per channel until resetHeadersProcessed.
						if (!inputReader.getHeadersProcessed() && !processNextPlainXML(inputReader, writer)) {
							throw new Exception(ERROR_INVALID_RECORD);
						}

						if (!processDataRecord(lgFields, inpReader.getRecordSize(), writer)) {
							throw new Exception(ERROR_INVALID_RECORD);
						}
						break;
					case TRAILER:
						// The trailer fills totalCustomers and the creation time, then closes the
						// last channel; that document is still returned even though eof is now
						// set.
						processTrailerData(lgFields, inpReader.getRecordSize());
						processEndofChannel(writer);
						gotResult = true;
						eof = true;
						break;
					default:
						throw new Exception(ERROR_INVALID_RECORD);
					}
				} catch (Exception ex) {
					// A failing record ends the whole file, not just this channel, and the partly
					// written document is discarded.
					caughtException = true;
					// save the bad data portion
					fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), ex.getMessage());
					// exit loop and don't progress to next line
					gotResult = true;
					eof = true;
					lastPortion = null;
				}
			}
			// The document is ended and flushed even after a failure, but only a successful run
			// keeps its text.
			writer.writeEndDocument();
			writer.flush();
			writer.close();
			if (!caughtException) {
				// UTF-8, the encoding of an XML document that declares none
				lastPortion = stringWriter.toString().getBytes(StandardCharsets.UTF_8);
				// Counts only documents that were returned, one per channel.
				recordCount++;
			}
		} catch (Exception e) {
			// a failed read or write ends the file, and the channel read so far is saved
			fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), e.getMessage());
			eof = true;
			lastPortion = null;
		}

		return lastPortion;
	}

	private boolean processOptionalHeaderRecord(byte[] lgFields, int size, int iCode, XMLStreamWriter writer)
			throws Exception {
		if (lgFields.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		if (!mv90Reader.startStringRow(lgFields, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// Only codes 101, 102, 110, 111 and 112 have field layouts here, and each writes its named
		// fields inside its own element.
		if (iCode == 101) {
			writer.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_101);
			endElementCnt++;
			// Empty values are left out, since evenEmpty is false, but a null value makes the
			// record invalid.
			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_101_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_101_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(writer, CHANNEL_HEADER_OPTIONAL_101_NAMES[i], value, false);
			}
		}

		if (iCode == 102) {
			writer.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_102);
			endElementCnt++;
			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_102_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_102_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(writer, CHANNEL_HEADER_OPTIONAL_102_NAMES[i], value, false);
			}

		}

		if (iCode == 110) {
			writer.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_110);
			endElementCnt++;

			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_110_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_110_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(writer, CHANNEL_HEADER_OPTIONAL_110_NAMES[i], value, false);
			}
		}

		if (iCode == 111) {
			writer.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_111);
			endElementCnt++;

			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_111_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_111_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(writer, CHANNEL_HEADER_OPTIONAL_111_NAMES[i], value, false);
			}
		}

		if (iCode == 112) {
			writer.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_112);
			endElementCnt++;
			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_112_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_112_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(writer, CHANNEL_HEADER_OPTIONAL_112_NAMES[i], value, false);
			}
		}
		// Closes the optional element before the next record, so it never stays open into the data
		// records.
		writer.writeEndElement();
		endElementCnt--;
		return true;
	}

	// Process Trailer data
	private void processTrailerData(byte[] lgFields, int size) throws Exception {
		// Perform simple checks
		if (lgFields.length < size) {
			// A short trailer is ignored, so totalCustomers and the timestamp keep their earlier
			// values.
			return;
		}

		// A failure in any field stops the parsing silently; if TOTCUST is not numeric, the
		// timestamp after it is not parsed either.
		if (mv90Reader.startStringRow(lgFields, size)) {
			try {
				for (int i = 0; i < TRAILER_RECORD_FIELD_NAMES.length; i++) {
					// Get the field from the string according to the field
					// position in the string.
					String value = mv90Reader.getStringFields(TRAILER_RECORD_FIELD_INDEX[i]);
					switch (i) {
					case 1:
						// TOTCUST is field 1 and its width is 10, so it is parsed as a whole int.
						totalCustomers = Integer.parseInt(value);
						break;
					case 4:
						// XF_TSTAMP is 12 characters of two-digit month, day, year, hour, minute
						// and second.
						SimpleDateFormat formatter = new SimpleDateFormat("MMddyyHHmmss");
						trailRecordTimestamp = formatter.parse(value);
						break;
					}

				}
			} catch (Exception e) {
			}
		}

	}

	// Add element. Data type is String.
	private void addElm(XMLStreamWriter writer, String name, String value, boolean evenEmpty) throws XMLStreamException {
		// With evenEmpty, a null or empty value still writes an empty element; otherwise nothing
		// is written.
		if (((value != null) && !value.isEmpty()) || evenEmpty) {
			writer.writeStartElement(RESULT_NAMESPACE, name);
			if (value != null) {
				writer.writeCharacters(value);
			}
			writer.writeEndElement();
		}
	}

	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.USAGE;
	}

	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		// Only USAGE transactions are counted, as one per channel document.
		return type.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
	}

	@Override
	public int getTotalExpected() {
		// This is -1 until a trailer with a numeric customer total has been read.
		return totalCustomers;
	}

	@Override
	public Date getCreationDateTime() {
		// This is null until a trailer timestamp has been parsed.
		return trailRecordTimestamp;
	}

}
