/*
 * Turns each comma-separated record of an input stream into a small XML document and hands it out
 * one stream per record. The caller sets the input stream and the processor (getPosition and
 * loadNextPortion use the processor), optionally a start position, and then calls getNextStream
 * until it returns null. getInputReader opens the reader lazily on the first call, and
 * loadNextPortion reads records through the shared CharSVRecordReader into currentInputPortion.
 * processRecordDetail then builds the XML, and a record that fails conversion is passed to the
 * processor's saveInvalidRow along with its raw text.
 */
package com.norritec.d7.osb.csv;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FileParserCSV implements FileParser {
  private static final char DELIMITER = ',';
  private static final char WRAPPER = '"';

  /**
   * Sentinel for an unknown total; expectedTotal starts at this value, and getTotalExpected
   * returns it unless something else assigns the field.
   */
  protected static final int TOTAL_EXPECTED_UNAVAILABLE = -1;
  protected int expectedTotal = TOTAL_EXPECTED_UNAVAILABLE;

  protected static final String ERROR_INVALID_RECORD = "Invalid input record";

  // Constant field values
  protected static final String ELM_ORIGIN_NAME = "Origin";
  protected static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
  protected static final String RAW_ELM_NAME = "RawData";

  protected FileProcessor fileProcessor = null;
  protected String origin = "";
  protected long startPosition = 0;
  protected BufferedReaderEx inputReader = null;
  protected boolean eof = false;
  protected InputStream input;
  /**
   * XML bytes of the most recently converted record; it is reset to null before each load, so null
   * means no record was produced.
   */
  protected byte[] lastPortion = null;
  /**
   * Value of getPosition taken just before the current record was read, so a rejected row can be
   * reported at its start.
   */
  protected long curPortionStart = 0;
  protected int recordCount = 0;
  protected CharSVRecordReader tildeReader = null;
  /**
   * Raw text of the current record as the reader filled it; the lines of a multi-line quoted
   * record are joined with a newline.
   */
  protected StringBuilder currentInputPortion = null;
  protected String headerLine = "";

  /**
   * Prepended to each rejected row in getCurrentInputPortion, so a saved invalid row carries its
   * own header.
   */
  private static final String HEADER = "event_log_id,event_id,event_name,event_time,insertion_time,event_args,src_mac,src_name,src_util_id,src_device_type,src_event_count,src_admin_state,src_ops_state,src_location_util_id,src_location_type,src_service_pt_util_id,src_service_pt_type,src_addr_line1,src_addr_line2,src_city,src_state,src_postal_code,src_region_code,src_latitude,src_longitude,src_dist_net_transformer_util_id,src_dist_net_feeder_util_id,src_dist_net_substation_util_id,src_dist_net_attr1,src_dist_net_attr2,src_dist_net_attr3,proxy_mac,proxy_name,proxy_util_id,proxy_device_type,event_job_id,event_last_updated_by,event_assigned_to,event_severity,event_category1,event_category2,event_category3,event_text"
      + "\r\n";
  private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/SSNEvent";
  private static final String ROOT_ELM_NAME = "DeviceEvents";
  private static final String EVENT_ELM_NAME = "DeviceEvent";

  /**
   * There are 43 names, matched to values by position; processRecordDetail rejects any record with
   * fewer values, and values past the 43rd are dropped.
   */
  private static final String[] FIELD_NAMES = new String[] {
    "event_log_id", "event_id", "event_name", "event_time", "insertion_time", "event_args",
    "src_mac", "src_name", "src_util_id", "src_device_type", "src_event_count", "src_admin_state",
    "src_ops_state", "src_location_util_id", "src_location_type", "src_service_pt_util_id",
    "src_service_pt_type", "src_addr_line1", "src_addr_line2", "src_city", "src_state",
    "src_postal_code", "src_region_code", "src_latitude", "src_longitude",
    "src_dist_net_transformer_util_id", "src_dist_net_feeder_util_id",
    "src_dist_net_substation_util_id", "src_dist_net_attr1", "src_dist_net_attr2",
    "src_dist_net_attr3", "proxy_mac", "proxy_name", "proxy_util_id", "proxy_device_type",
    "event_job_id", "event_last_updated_by", "event_assigned_to", "event_severity",
    "event_category1", "event_category2", "event_category3", "event_text"
  };

  public FileParserCSV() {
    this.tildeReader = new CharSVRecordReader(FileParserCSV.DELIMITER, FileParserCSV.WRAPPER);
    this.currentInputPortion = new StringBuilder();
  }

  @Override
  public InputStream getNextStream()
    throws IOException {
    InputStream retVal = null;

    // Once end of input has been seen, no further read is attempted and null is returned.
    if (!this.eof) {
      loadNextPortion();

      if (this.lastPortion != null) {
        retVal = new ByteArrayInputStream(this.lastPortion);
      }
    }

    return retVal;
  }

  @Override
  public long getPosition() {
    // Subtracts the reader's offset whenever a reader exists; fileProcessor must already be set or
    // this dereferences null.
    return this.fileProcessor.getCurrentInputPosition()
      - ((this.inputReader != null) ? this.inputReader.getOffset() : 0);
  }

  @Override
  public void setInputStream(final InputStream input) {
    this.input = input;
  }

  @Override
  public void setProcessor(final FileProcessor processor) {
    this.fileProcessor = processor;
    this.origin = this.fileProcessor.getOrigin();
  }

  @Override
  public void setStartPosition(final long position) {
    this.startPosition = position;
  }

  @Override
  public int getRecordCountEvent() {
    return this.recordCount;
  }

  @Override
  public int getRecordCountUsage() {
    return 0;
  }

  public static void addElm(
    XMLStreamWriter xw,
    final String nameSpace,
    final String name,
    final String value,
    final boolean evenEmpty
  )
    throws XMLStreamException {
    // An empty or null value is written only when evenEmpty is true, and a null value then gives
    // an empty element.
    if (((value != null) && !value.isEmpty()) || evenEmpty) {
      xw.writeStartElement(nameSpace, name);

      if (value != null) {
        xw.writeCharacters(value);
      }

      xw.writeEndElement();
    }
  }

  @Override
  public int getTotalExpected() {
    return this.expectedTotal;
  }

  @Override
  public byte[] getCurrentInputPortion() {
    // Header, raw record and a trailing CRLF are encoded with the platform default charset.
    final StringBuilder sb = new StringBuilder(HEADER);
    sb.append(this.currentInputPortion.toString());
    sb.append("\r\n");

    return sb.toString().getBytes();
  }

  @Override
  public FileProcessor.TransactionType getCurrentTransactionType() {
    return FileProcessor.TransactionType.EVENT;
  }

  @Override
  public int getTransactionCount(final FileProcessor.TransactionType type) {
    return type.equals(FileProcessor.TransactionType.EVENT) ? this.recordCount : 0;
  }

  protected void loadNextPortion()
    throws IOException {
    this.lastPortion = null;

    boolean gotResult = false;

    final BufferedReaderEx inpReader = getInputReader();

    while (!gotResult) {
      // Marks the record start before the read, because read advances the reader past every line
      // of the record.
      this.curPortionStart = getPosition();

      String[] values =
        this.tildeReader.read(inpReader,
          this.currentInputPortion);

      // Skip empty and blank records
      while ((values != null)
        && ((values.length == 0)
        || ((values.length == 1)
        && (values[0].replaceAll(" ", "").length() == 0)))) {
        // A blank line parses to one empty value and is skipped here. Only spaces are stripped, so
        // a value made of tabs alone still counts as content.
        this.curPortionStart = getPosition();
        values = this.tildeReader.read(inpReader, this.currentInputPortion);
      }

      // A null from read means the input is exhausted, which ends the stream for every later call.
      if (values == null) {
        this.eof = true;
        gotResult = true;
      } else {
        try {
          this.lastPortion = processRecordDetail(values);
          gotResult = true;
          ++this.recordCount;
        } catch (final Exception ex) {
          // Only conversion errors land here. Quote errors thrown by read, such as an unterminated
          // wrapped column, propagate to the caller.
          this.fileProcessor.saveInvalidRow(this.curPortionStart, getCurrentInputPortion(), ex.getMessage());

          // Leaves lastPortion null while eof stays false, so this call of getNextStream returns
          // null.
          break;
        }
      }
    }
  }

  private byte[] processRecordDetail(
    final String[] values
  )
    throws Exception {
    // A record of 42 values fails here and goes to saveInvalidRow with the message Invalid input
    // record.
    if (values.length < FIELD_NAMES.length) {
      throw new Exception(ERROR_INVALID_RECORD);
    }

    final StringWriter stringWriter = new StringWriter();
    XMLStreamWriter xw =
      XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);

    xw.writeStartDocument();
    xw.setDefaultNamespace(RESULT_NAMESPACE);
    xw.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
    xw.writeDefaultNamespace(RESULT_NAMESPACE);

    // The service-provider reference element is emitted only for processors that implement
    // FileProcessor2.
    if (this.fileProcessor instanceof FileProcessor2) {
      final String spExtRefId =
        ((FileProcessor2) this.fileProcessor).getServiceProviderExternalReferenceId();
      FileParserCSV.addElm(xw, RESULT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID, spExtRefId, true);
    }

    FileParserCSV.addElm(xw, RESULT_NAMESPACE, ELM_ORIGIN_NAME, this.origin, true);
    xw.writeStartElement(RESULT_NAMESPACE, EVENT_ELM_NAME);

    // After the length check above, this always equals FIELD_NAMES.length.
    final int fieldCount =
      (values.length < FIELD_NAMES.length) ? values.length : FIELD_NAMES.length;
    for (int i = 0; i < fieldCount; ++i) {
      FileParserCSV.addElm(xw, RESULT_NAMESPACE, FIELD_NAMES[i], values[i], true);
    }

    // RawData embeds the original record text, including any newlines inside quotes.
    FileParserCSV.addElm(xw, RESULT_NAMESPACE, RAW_ELM_NAME, this.currentInputPortion.toString(),
      true);
    xw.writeEndElement();
    xw.writeEndElement();

    xw.writeEndDocument();
    xw.flush();
    xw.close();

    return stringWriter.toString().getBytes();
  }

  protected BufferedReaderEx getInputReader()
    throws IOException {
    if (this.inputReader == null) {
      this.inputReader = new BufferedReaderEx(this.input);

      // The header is consumed before any repositioning, so a resumed read still skips it.
      this.headerLine = this.inputReader.readLine();

      // Zeroing the start position makes the jump happen only once, when the reader is first
      // created.
      if (this.startPosition > 0) {
        this.inputReader.goTo(this.startPosition);
        this.startPosition = 0;
      }

      // An empty input has no header line
      if (this.headerLine != null) {
        // Parses the header through a separate one-line reader and discards the result; a header
        // with an unbalanced quote fails here with EOFException.
        this.tildeReader.read(new BufferedReaderEx(new ByteArrayInputStream(this.headerLine.getBytes())));
      }
    }

    return this.inputReader;
  }

}
