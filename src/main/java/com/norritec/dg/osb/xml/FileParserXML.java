/*
 * Streams an XML file of devices and their measurement records and turns each
 * initialMeasurementData element into its own output XML document, one per loadNextPortion call. A
 * single tracking reader is created on first use, and it is positioned once by
 * skipToStartPosition. Device elements met along the way refill the shared device fields.
 * processData then copies the next data element to the output and adds elements built from those
 * fields. The reader also copies the raw events of the current device and data into buffers, so a
 * failing record can be reported through getCurrentInputPortion.
 */
package com.norritec.dg.osb.xml;

import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.dg.osb.common.FileParserGeneric;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class FileParserXML extends FileParserGeneric {
	/**
	 * Wraps the reported raw input; the captured device start tag is never closed in its buffer,
	 * so this suffix closes it together with the list.
	 */
	private static final String CUR_PORT_END = "</device></deviceList>";
	private static final String CUR_PORT_START = "<deviceList>";
	protected static final String ERROR_INVALID_RECORD = "Invalid input record";
	private static final String INPUT_ELM_DATA = "initialMeasurementData";
	private static final String INPUT_ELM_DATALIST = "initialMeasurementDataList";
	private static final String INPUT_ELM_DEV = "device";
	private static final String INPUT_ELM_DI = "deviceId";
	private static final String INPUT_ELM_DIN = "deviceIdentifierNumber";
	private static final String INPUT_ELM_HE = "headEnd";
	private static final String INPUT_ELM_HEE = "headEndExternalId";

	private static final String INPUT_ELM_PREVEE = "preVEE";
	private static final String OUTPUT_ELM_DEVID = "deviceId";
	private static final String OUTPUT_ELM_DEVIDN = "dvcIdN";

	private static final String OUTPUT_ELM_IMD_TYPE = "imdType";

	private static final String OUTPUT_ELM_ORIGIN = "externalId";
	private static final String OUTPUT_ELM_PD = "processData";
	private static final String OUTPUT_ELM_SP = "serviceProvider";
	private static final String OUTPUT_ELM_SPEXT = "serviceProviderExternalId";
	private static final String OUTPUT_IMD_TYPE = "D1IL";
	/**
	 * Initial capacity of each byte buffer; the buffers grow past it when needed.
	 */
	private static final int OUTPUT_MIN_SIZE = 5000;
	private static final String OUTPUT_NAMESPACE = "";

	protected static final String OUTPUT_PREFIX = "";
	protected static final int TOTAL_EXPECTED_UNAVAILABLE = -1;

	/**
	 * Number of records passed so far, counting both those written and those skipped; it is
	 * returned as the position and is also the row index reported for invalid input.
	 */
	protected long curDataIndex = 0;
	/**
	 * The four device fields hold the values of the last device read and are copied into every
	 * data record that follows it until the next device.
	 */
	private String deviceId = null;
	private String deviceIdentifierNumber = null;

	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	private String headEnd = null;

	private String headEndExternalId = null;
	protected XmlEventTrackingReader inputReader = null;
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	/**
	 * Replaced on every getOutputWriter call, so it only ever holds the current record's output.
	 */
	protected ByteArrayOutputStream outputStream = null;

	protected int recordCount = 0;

	/**
	 * Reads the text that follows a start tag and returns null when the element is empty. Text
	 * split across several character events is joined, so chunks "AB", "&", "C" give "AB&C". Any
	 * other event, such as a nested start tag, raises an error that loadNextPortion reports as an
	 * invalid row.
	 */
	private String getCharactersOrNull(XmlEventTrackingReader inpReader) throws XMLStreamException {
		String retVal = null;
		XMLEvent event = inpReader.nextEvent();
		if (event.isCharacters()) {
			retVal = event.asCharacters().getData();
			event = inpReader.nextEvent();
			if (event.isCharacters()) {
				StringBuilder sb = new StringBuilder(retVal);
				sb.append(event.asCharacters().getData());
				event = inpReader.nextEvent();
				while (event.isCharacters()) {
					sb.append(event.asCharacters().getData());
					event = inpReader.nextEvent();
				}
				retVal = sb.toString();
			}
		} else if (!event.isEndElement()) {
			throw new XMLStreamException("Invalid structure. Expected characters.");
		}
		return retVal;
	}

	/** {@inheritDoc} **/
   @Override
	public byte[] getCurrentInputPortion() {
		// No reader yet when the input's prolog is malformed
		return inputReader != null ? inputReader.getCurrentInputPortion() : null;
	}

	/** {@inheritDoc} **/
	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.USAGE;
	}

	/**
	 * Builds the reader only once, so the skip to the start position runs once and later portions
	 * continue from wherever the previous one stopped. External entities are disabled and the
	 * input is read as UTF-8.
	 */
	protected XmlEventTrackingReader getInputReader() throws XMLStreamException, FactoryConfigurationError {
		if (inputReader == null) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			inputReader = new XmlEventTrackingReader(inputFactory.createXMLEventReader(input, "UTF-8"));
			skipToStartPosition();
		}
		return inputReader;
	}

	/**
	 * Each record gets a fresh buffer and its own start-document event, so every portion is a
	 * separate document; no end-document event is written.
	 */
	protected XMLEventWriter getOutputWriter() throws XMLStreamException {
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter retVal = outputFactory.createXMLEventWriter(outputStream);
		retVal.add(eventFactory.createStartDocument());
		return retVal;
	}

	/** {@inheritDoc} **/
	@Override
	public long getPosition() {
		return curDataIndex;
	}

	/** {@inheritDoc} **/
   @Override
	public int getTransactionCount(FileProcessor.TransactionType transactionType) {
		return transactionType.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
	}

	/**
	 * Reads events until the next data element, updates the device fields from any device element
	 * met before it, and stores that record as lastPortion. A stream error marks end of file
	 * because the parser cannot go on, while other failures are only recorded, so a later call can
	 * continue. Either way the row is reported with the index taken before reading.
	 */
	protected void loadNextPortion() {
		long curInputPosition = curDataIndex;
		try {
			XMLEventWriter outputWriter = getOutputWriter();
			XmlEventTrackingReader inpReader = getInputReader();
			// The skip to the start position may have read to the end of the document
			if (!inpReader.hasNext()) {
				eof = true;
				return;
			}
			XMLEvent event = inpReader.nextEvent();
			while (!event.isEndDocument()) {
				if (event.getEventType() == XMLEvent.START_ELEMENT) {
					String elName = event.asStartElement().getName().getLocalPart();
					if (INPUT_ELM_DEV.equals(elName)) {
						processDevice(event, inpReader);
					}
					if (INPUT_ELM_DATA.equals(elName)) {
						processData(event, inpReader, outputWriter);
						// The writer has to be flushed before its bytes are copied, or the tail of
						// the record would be missing.
						outputWriter.flush();
						lastPortion = outputStream.toByteArray();
						return;
					}
				}
				event = inpReader.nextEvent();
				// Set after each event so that reaching the document end without a further record
				// ends the input.
				eof = event.isEndDocument();
			}
		} catch (XMLStreamException ex) {
			eof = true;
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
		} catch (Exception ex) {
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
		}

	}

	/**
	 * Copies events from the data start tag through its end tag. Right after the preVEE start tag
	 * it adds imdType, externalId and, if known, dvcIdN. Just before the closing data tag it adds
	 * serviceProvider, serviceProviderExternalId and processData/deviceId, each only when its
	 * value is available. It then counts the record.
	 */
	private void processData(XMLEvent startEvent, XMLEventReader inpReader, XMLEventWriter outputWriter)
			throws XMLStreamException {
		inputReader.startData(startEvent);
		outputWriter.add(startEvent);
		XMLEvent event = inpReader.nextEvent();
		while (!event.isEndDocument()) {
			switch (event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					String elName = event.asStartElement().getName().getLocalPart();
					if (INPUT_ELM_PREVEE.equals(elName)) {
						// The preVEE start tag is written first so the added elements become its
						// first children.
						outputWriter.add(event);
						outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_IMD_TYPE));
						outputWriter.add(eventFactory.createCharacters(OUTPUT_IMD_TYPE));
						outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_IMD_TYPE));
						outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_ORIGIN));
						outputWriter.add(eventFactory.createCharacters(origin));
						outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_ORIGIN));

						if (deviceIdentifierNumber != null) {
							outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_DEVIDN));
							outputWriter.add(eventFactory.createCharacters(deviceIdentifierNumber));
							outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_DEVIDN));
						}
						event = inpReader.nextEvent();
						// Skips the common write below, since this event was already written.
						continue;
					}
					break;

				case XMLEvent.END_ELEMENT:
					String endElName = event.asEndElement().getName().getLocalPart();
					if (INPUT_ELM_DATA.equals(endElName)) {
						if (headEnd != null) {
							outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_SP));
							outputWriter.add(eventFactory.createCharacters(headEnd));
							outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_SP));
						}
						// A processor of the extended type supplies the external id, which takes
						// priority over a headEndExternalId read from the device.
						if (fileProcessor instanceof FileProcessor2) {
							String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
							outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_SPEXT));
							outputWriter.add(eventFactory.createCharacters(spExtRefId));
							outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_SPEXT));
						} else if (headEndExternalId != null) {
							outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_SPEXT));
							outputWriter.add(eventFactory.createCharacters(headEndExternalId));
							outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_SPEXT));
						}
						if (deviceId != null) {
							outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_PD));
							outputWriter.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_DEVID));
							outputWriter.add(eventFactory.createCharacters(deviceId));
							outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_DEVID));
							outputWriter.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, "", OUTPUT_ELM_PD));
						}

						outputWriter.add(event);
						// Both counters advance together, so a successfully written record moves
						// the position by one.
						recordCount++;
						curDataIndex++;
						// Passing true also captures the data end tag in the raw portion.
						inputReader.stopCollect(true);
						// handed on, so it is no longer part of an invalid row
						inputReader.curDataPortion = null;
						return;
					}
					break;
			}
			outputWriter.add(event);
			event = inpReader.nextEvent();
		}
	}

	/**
	 * Clears the fields first so a device that lacks a value does not inherit it from the previous
	 * device. Reading stops at the start of the data list or at the end of the device. The event
	 * that ended it is left out of the raw capture, so the captured device start tag stays
	 * unclosed.
	 */
	private void processDevice(XMLEvent startEvent, XmlEventTrackingReader inpReader) throws XMLStreamException {
		inputReader.startDev(startEvent);
		headEnd = null;
		headEndExternalId = null;
		deviceId = null;
		deviceIdentifierNumber = null;

		XMLEvent event = inpReader.nextEvent();
		while (!event.isEndDocument()) {
			if (event.getEventType() == XMLEvent.START_ELEMENT) {
				String elName = event.asStartElement().getName().getLocalPart();
				if (INPUT_ELM_DI.equals(elName)) {
					deviceId = getCharactersOrNull(inpReader);
				} else if (INPUT_ELM_DIN.equals(elName)) {
					deviceIdentifierNumber = getCharactersOrNull(inpReader);
				} else if (INPUT_ELM_HE.equals(elName)) {
					headEnd = getCharactersOrNull(inpReader);
				} else if (INPUT_ELM_HEE.equals(elName)) {
					headEndExternalId = getCharactersOrNull(inpReader);
				} else if (INPUT_ELM_DATALIST.equals(elName)) {
					inputReader.stopCollect(false);
					return;
				}
			} else if (event.isEndElement() && INPUT_ELM_DEV.equals(event.asEndElement().getName().getLocalPart())) {
				inputReader.stopCollect(false);
				return;
			}
			event = inpReader.nextEvent();
		}
	}

	/**
	 * Skips already handled records by counting data end tags; startPosition is one-based, so 3
	 * skips 2 records and sets the position to 2, while 0 or 1 skip nothing. Devices are still
	 * read while skipping so the following record gets the fields of its own device.
	 */
	protected void skipToStartPosition() throws XMLStreamException {
		long adjStartPosition = 0;
		if (startPosition > 0) {
			adjStartPosition = startPosition - 1;
		}

		if (adjStartPosition <= 0) {
			return;
		}

		curDataIndex = adjStartPosition;
		XMLEvent event = inputReader.nextEvent();
		while (!event.isEndDocument()) {
			switch (event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					String elName = event.asStartElement().getName().getLocalPart();
					if (INPUT_ELM_DEV.equals(elName)) {
						processDevice(event, inputReader);
					}

					break;
				case XMLEvent.END_ELEMENT:
					String endElName = event.asEndElement().getName().getLocalPart();
					if (INPUT_ELM_DATA.equals(endElName)) {
						if (--adjStartPosition == 0) {
							// Cleared so the skip is never applied again.
							startPosition = 0;
							return;
						}

					}
					break;
			}

			event = inputReader.nextEvent();
		}
		// Reached when the document ends before enough records were seen; loadNextPortion then
		// finds no further events.
		startPosition = 0;
	}

	/**
	 * Event reader that copies the events it reads into the current device or
	 * data portion, so the raw input of a record can be reported.
	 */
	public class XmlEventTrackingReader implements XMLEventReader {

		/**
		 * The device and data buffers are kept separately so a report holds both the current
		 * device and the current record.
		 */
		protected ByteArrayOutputStream curDataPortion = null;
		protected XMLEventWriter curDataPortionWriter = null;
		protected ByteArrayOutputStream curDevPortion = null;
		protected XMLEventWriter curDevPortionWriter = null;
		/**
		 * The buffer that read events are copied into, or null when nothing is being collected.
		 */
		protected XMLEventWriter curWriter = null;
		/**
		 * Each returned event is copied only when the next one is read. This delay lets
		 * stopCollect decide whether the event that ended the collection belongs in the capture.
		 */
		private XMLEvent lastEvent = null;
		private XMLEventReader target = null;

		public XmlEventTrackingReader(XMLEventReader target) {
			this.target = target;
		}

		@Override
		public void close() throws XMLStreamException {
			target.close();
		}

		/**
		 * Adds any pending event first, ignoring errors so a report can still be produced. It then
		 * wraps the device and data captures with the fixed prefix and suffix; the bytes use the
		 * platform default charset.
		 */
		public byte[] getCurrentInputPortion() {
			try {
				stopCollect(true);
			} catch (Exception ex) {
			}
			StringBuilder sb = new StringBuilder(CUR_PORT_START);
			if (curDevPortion != null) {
				sb.append(curDevPortion.toString());
			}

			if (curDataPortion != null) {
				sb.append(curDataPortion.toString());
			}
			sb.append(CUR_PORT_END);
			return sb.toString().getBytes();
		}

		@Override
		public String getElementText() throws XMLStreamException {
			return target.getElementText();
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			return target.getProperty(name);
		}

		@Override
		public boolean hasNext() {
			return target.hasNext();
		}

		/**
		 * Events read through next, nextTag, peek or getElementText go straight to the wrapped
		 * reader and are not copied to the capture.
		 */
		@Override
		public Object next() {
			return target.next();
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// Writes the previously returned event, not this one, to the active buffer.
			if (lastEvent != null && curWriter != null) {
				curWriter.add(lastEvent);
				lastEvent = null;
			}
			lastEvent = target.nextEvent();
			return lastEvent;
		}

		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			return target.nextTag();
		}

		@Override
		public XMLEvent peek() throws XMLStreamException {
			return target.peek();
		}

		@Override
		public void remove() {
			target.remove();
		}

		/**
		 * Starts a fresh capture for one record; the start event becomes pending so it is written
		 * on the next read.
		 */
		public void startData(XMLEvent startEvent) throws XMLStreamException {
			curDataPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			curDataPortionWriter = outputFactory.createXMLEventWriter(curDataPortion);
			curWriter = curDataPortionWriter;
			lastEvent = startEvent;

		}

		/**
		 * Starts a fresh device capture, replacing the previous device's, with the device start
		 * tag pending.
		 */
		public void startDev(XMLEvent startEvent) throws XMLStreamException {
			curDevPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			curDevPortionWriter = outputFactory.createXMLEventWriter(curDevPortion);
			curWriter = curDevPortionWriter;
			lastEvent = startEvent;
		}

		/**
		 * Ends the capture and drops the pending event unless addLast is true. Later reads are not
		 * copied until startDev or startData is called again.
		 */
		public void stopCollect(boolean addLast) throws XMLStreamException {
			if (curWriter == null) {
				return;
			}
			if (addLast && lastEvent != null) {
				curWriter.add(lastEvent);
			}
			curWriter.flush();
			curWriter = null;
			lastEvent = null;
		}

	}

}
