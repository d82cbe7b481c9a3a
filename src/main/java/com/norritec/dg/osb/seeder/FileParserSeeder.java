/*
 * Splits an XML input of IMD and device event records into one small XML document per record, each
 * wrapped in an SGGIMDsEvents element, with the file's origin added and, where the record lacks
 * one, a service provider ID. Each loadNextPortion call scans the shared StAX reader to the next
 * D1-InitialLoadIMD or D1-DeviceEventSeeder start tag. processData then rewrites that record into
 * a fresh buffer that becomes lastPortion. The reader is created lazily on the first call and
 * first skips the records before startPosition. A tracking wrapper copies the raw input events of
 * the current record aside, so a failed record can be reported with its own source text through
 * getCurrentInputPortion.
 */
package com.norritec.dg.osb.seeder;

import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.dg.osb.common.FileParserGeneric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class FileParserSeeder extends FileParserGeneric {

	/**
	 * Wrap the captured raw input in getCurrentInputPortion so the reported fragment has a single
	 * root element.
	 */
	private static final String CUR_PORT_END = "</SGGIMDsEvents>";
	private static final String CUR_PORT_START = "<SGGIMDsEvents>";
	protected static final String ERROR_INVALID_RECORD = "Invalid input record";
	private static final String INPUT_ELM_START = "SGGIMDsEvents";
	private static final String INPUT_ELM_IMD = "D1-InitialLoadIMD";
	private static final String INPUT_ELM_EVENT = "D1-DeviceEventSeeder";
	private static final String INPUT_ELM_PREVEE = "preVEE";
	/**
	 * Initial capacity in bytes of each capture and output buffer; ByteArrayOutputStream grows
	 * past it as needed.
	 */
	private static final int OUTPUT_MIN_SIZE = 5000;
	private static final String OUTPUT_NAMESPACE = "";
	protected static final String OUTPUT_PREFIX = "";
	private static final String OUTPUT_ELM_ORIGIN = "externalId";
	private static final String OUTPUT_ELM_ORIGIN_EVENT = "externalSourceIdentifier";
	private static final String OUTPUT_ELM_SERVICE_PROVIDER_IMD = "serviceProviderExternalId";
	private static final String OUTPUT_ELM_SERVICE_PROVIDER_EVENT = "externalSenderId";
	protected static final int TOTAL_EXPECTED_UNAVAILABLE = -1;

	/**
	 * Delegates to another event reader, but events fetched through nextEvent are also copied into
	 * the active capture buffer, one call late. Each event is held in lastEvent and written only
	 * when the next one is fetched or collection stops, so stopCollect can keep or drop it. Events
	 * read through next, nextTag or peek are not captured.
	 */
	public class XmlEventTrackingReader implements XMLEventReader {

		protected ByteArrayOutputStream curDataPortion = null;
		protected XMLEventWriter curDataPortionWriter = null;
		protected ByteArrayOutputStream curDevPortion = null;
		protected XMLEventWriter curDevPortionWriter = null;
		/**
		 * Points at whichever capture writer is active, or is null when nothing is being
		 * collected; nextEvent and stopCollect write only through it.
		 */
		protected XMLEventWriter curWriter = null;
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
		 * Ends any active capture, including its held event, and ignores failures so the report is
		 * still built. It then returns the device and data captures between the wrapper tags. With
		 * no capture the result is just the two tags. Both the conversion to text and the
		 * conversion back to bytes use the platform default charset.
		 */
		public byte[] getCurrentInputPortion() {
			try {
				stopCollect(true);
			}
			catch (Exception ex) {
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

		@Override
		public Object next() {
			return target.next();
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// Writing the previous event before reading the next keeps the capture one event
			// behind, so the event just returned is only committed once the caller moves on.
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
		 * The start event was already returned by nextEvent before this call. Putting it back in
		 * lastEvent makes the next nextEvent write it as the first event of the new data capture,
		 * which replaces any earlier one.
		 */
		public void startData(XMLEvent startEvent) throws XMLStreamException {
			curDataPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			curDataPortionWriter = outputFactory.createXMLEventWriter(curDataPortion);
			curWriter = curDataPortionWriter;
			lastEvent = startEvent;
		}

		public void startDev(XMLEvent startEvent) throws XMLStreamException {
			curDevPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			curDevPortionWriter = outputFactory.createXMLEventWriter(curDevPortion);
			curWriter = curDevPortionWriter;
			lastEvent = startEvent;
		}

		/**
		 * Does nothing when no capture is active. addLast decides whether the held event, the one
		 * most recently returned, goes into the capture; either way it is dropped afterwards, so a
		 * later nextEvent cannot write it.
		 */
		public void stopCollect(boolean addLast) throws XMLStreamException {
			if (curWriter == null)
				return;

			if (addLast && lastEvent != null) {
				curWriter.add(lastEvent);
			}
			curWriter.flush();
			curWriter = null;
			lastEvent = null;
		}
	}

	/**
	 * Number of records before the next one to be read, including those skipped by
	 * skipToStartPosition; reported by getPosition and used as the row position of an invalid
	 * record.
	 */
	protected long curDataIndex = 0;
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	protected XmlEventTrackingReader inputReader = null;
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected ByteArrayOutputStream outputStream = null;
	protected int recordCount = 0;
	private int recordCountUsage = 0;
	private int recordCountEvents = 0;
	/**
	 * Reset for each record in loadNextPortion and set when the record holds either service
	 * provider element.
	 */
	private boolean isServiceProviderIncluded = false;
	private String serviceProviderId = null;
	/**
	 * Set by processData from the type of the record it starts.
	 */
	private boolean isUsage = true;

	@Override
	public byte[] getCurrentInputPortion() {
		// No reader yet when the input's prolog is malformed
		return (inputReader != null ? inputReader.getCurrentInputPortion() : null);
	}

	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		// Reflects the last record whose processing began, and is USAGE before any record.
		return (isUsage ? FileProcessor.TransactionType.USAGE : FileProcessor.TransactionType.EVENT);
	}

	protected XmlEventTrackingReader getInputReader() throws XMLStreamException, FactoryConfigurationError {
		if (inputReader == null) {
			// The reader must be stored before skipToStartPosition runs, because that method reads
			// through the inputReader field.
			inputReader = new XmlEventTrackingReader(createInputFactory().createXMLEventReader(input, "UTF-8"));
			skipToStartPosition();
		}
		return (inputReader);
	}

	private static XMLInputFactory createInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are turned off, and any entity that still reaches the resolver gets
		// empty content instead of being read from its system ID.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setXMLResolver(new XMLResolver() {
			@Override
			public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
					throws XMLStreamException {
				return new ByteArrayInputStream(new byte[0]);
			}
		});
		return factory;
	}

	protected XMLEventWriter getOutputWriter() throws XMLStreamException {
		XMLEventWriter retVal;

		// A new buffer on every call means lastPortion holds only the current record, preceded by
		// the start-document event written below.
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		retVal = outputFactory.createXMLEventWriter(outputStream);

		retVal.add(eventFactory.createStartDocument());
		return (retVal);
	}

	@Override
	public long getPosition() {
		return (curDataIndex);
	}

	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		// Any type other than USAGE returns the event count.
		return (type.equals(FileProcessor.TransactionType.USAGE) ? recordCountUsage : recordCountEvents);
	}

	@Override
	protected void loadNextPortion() {
		XMLEventWriter outputWriter;
		XmlEventTrackingReader inpReader;
		XMLEvent event;
		String elName;
		long curInputPosition;

		// The provider ID is refreshed only when the processor is a FileProcessor2; otherwise any
		// earlier value stays.
		if (fileProcessor instanceof FileProcessor2) {
			serviceProviderId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
		}
		isServiceProviderIncluded = false;

		// Taken before reading so an invalid row is reported at the position of the record that
		// failed.
		curInputPosition = curDataIndex;
		try {
			outputWriter = getOutputWriter();
			inpReader = getInputReader();
			// The skip to the start position may have read to the end of the document
			if (!inpReader.hasNext()) {
				eof = true;
				return;
			}
			event = inpReader.nextEvent();
			// Scans forward, ignoring everything that is not a record start tag; eof becomes true
			// once the next event is the end of the document.
			while (!event.isEndDocument()) {

				if (event.getEventType() == XMLEvent.START_ELEMENT) {
					elName = event.asStartElement().getName().getLocalPart();

					if (INPUT_ELM_START.equals(elName)) {
						// A new wrapper element starts, so stop collecting the current input portion
						inputReader.stopCollect(false);
					}

					if (INPUT_ELM_IMD.equals(elName) || INPUT_ELM_EVENT.equals(elName)) {
						// Start serious stuff now
						processData(event, inpReader, outputWriter);
						outputWriter.flush();
						// Only a completed record updates lastPortion, and the loop stops after
						// one record, so each call yields at most one.
						lastPortion = outputStream.toByteArray();
						break;
					}
				}
				event = inpReader.nextEvent();
				eof = event.isEndDocument();
			}
		}
		catch (XMLStreamException ex) {
			// A parse error leaves the stream unusable, so reading stops. Other exceptions only
			// report the row, and later calls go on reading.
			eof = true;
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
		}
		catch (Exception ex) {
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
		}
	}

	private void processData(XMLEvent startEvent, XMLEventReader inpReader, XMLEventWriter outputWriter)
			throws XMLStreamException {

		String elName;
		// Start collecting input data
		inputReader.startData(startEvent);

		// Output elements are rebuilt from local names only, so namespaces and attributes of the
		// input elements are not carried over.
		outputWriter.add(eventFactory.createStartElement("", "", "SGGIMDsEvents"));
		elName = startEvent.asStartElement().getName().getLocalPart();
		if (INPUT_ELM_IMD.equals(elName)) {
			outputWriter.add(eventFactory.createStartElement("", "", "D1-InitialLoadIMD"));
			isUsage = true;
		}
		else if (INPUT_ELM_EVENT.equals(elName)) {
			outputWriter.add(eventFactory.createStartElement("", "", "D1-DeviceEventSeeder"));
			isUsage = false;
		}
		else {
			// Any other element is copied as is
			outputWriter.add(startEvent);
		}

		// From here every event up to the record's end tag is rewritten into the output; the
		// method returns as soon as the record closes.
		XMLEvent event = inpReader.nextEvent();
		while (!event.isEndDocument()) {
			switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				elName = event.asStartElement().getName().getLocalPart();
				// Either provider element anywhere in the record counts, so a provider already in
				// the input is not added again at the end.
				if (OUTPUT_ELM_SERVICE_PROVIDER_IMD.equals(elName) || OUTPUT_ELM_SERVICE_PROVIDER_EVENT.equals(elName)) {
					isServiceProviderIncluded = true;
				}
				// Ignore origin tags from the input; they are replaced by the origin of this file
				if (!OUTPUT_ELM_ORIGIN.equals(elName) && !OUTPUT_ELM_ORIGIN_EVENT.equals(elName)) {
					outputWriter.add(eventFactory.createStartElement("", "", elName));
				}
				else {
					// Skips the origin element up to its end tag, whether it is empty or its text
					// comes in several events.
					event = inpReader.nextEvent();
					// Stops at the first end tag, so the origin element is expected to hold only
					// text. Its end tag is consumed here and is not written.
					while (!event.isEndElement()) {
						event = inpReader.nextEvent();
					}
				}
				break;
			case XMLEvent.END_ELEMENT:
				elName = event.asEndElement().getName().getLocalPart();

				// The origin becomes the last child of preVEE, because the preVEE end tag is
				// written just below: <preVEE>..</preVEE> becomes
				// <preVEE>..<externalId>origin</externalId></preVEE>.
				if (INPUT_ELM_PREVEE.equals(elName)) {
					outputWriter.add(eventFactory.createStartElement("", "", OUTPUT_ELM_ORIGIN));
					outputWriter.add(eventFactory.createCharacters(origin));
					outputWriter.add(eventFactory.createEndElement("", "", OUTPUT_ELM_ORIGIN));
				}

				if (!INPUT_ELM_IMD.equals(elName) && !INPUT_ELM_EVENT.equals(elName)) {
					// If neither IMD nor event tag - just copy
					outputWriter.add(eventFactory.createEndElement("", "", elName));
				}
				else {
					// Additional fields to the end of the record
					if (INPUT_ELM_EVENT.equals(elName)) {
						// Add service provider - we may have obtained it from the FileProcessor2 API or it should exist in the file we are reading right here
						// OR if no ServiceProvider found just don't add anything 
						if (!isServiceProviderIncluded && serviceProviderId != null) { // Service provider not found in processed source
							outputWriter.add(eventFactory.createStartElement("", "", OUTPUT_ELM_SERVICE_PROVIDER_EVENT));
							outputWriter.add(eventFactory.createCharacters(serviceProviderId));
							outputWriter.add(eventFactory.createEndElement("", "", OUTPUT_ELM_SERVICE_PROVIDER_EVENT));
						}

						// Add origin
						outputWriter.add(eventFactory.createStartElement("", "", OUTPUT_ELM_ORIGIN_EVENT));
						outputWriter.add(eventFactory.createCharacters(origin));
						outputWriter.add(eventFactory.createEndElement("", "", OUTPUT_ELM_ORIGIN_EVENT));
					}
					else {
						// Add service provider - we may have obtained it from the FileProcessor2 API or it should exist in the file we are reading right here
						// OR if no ServiceProvider found just don't add anything 
						if (!isServiceProviderIncluded && serviceProviderId != null) { // Service provider not found in processed source
							// IMD records get only this optional provider at record level; their
							// origin goes inside preVEE instead.
							outputWriter.add(eventFactory.createStartElement("", "", OUTPUT_ELM_SERVICE_PROVIDER_IMD));
							outputWriter.add(eventFactory.createCharacters(serviceProviderId));
							outputWriter.add(eventFactory.createEndElement("", "", OUTPUT_ELM_SERVICE_PROVIDER_IMD));
						}
					}

					// Write closing Element
					outputWriter.add(eventFactory.createEndElement("", "", elName));

					// Write closing of data portion
					outputWriter.add(eventFactory.createEndElement("", "", INPUT_ELM_START));

					// recordCount counts every record, and the two type counters split it. The
					// type counters also include the records counted by skipToStartPosition, and
					// getTransactionCount returns them.
					recordCount++;
					if (INPUT_ELM_IMD.equals(elName)) {
						recordCountUsage++;
					}
					else {
						recordCountEvents++;
					}

					// We completed output XML and record is formed. Increase counter and return
					curDataIndex++;
					// Adds the record's end tag, still held as lastEvent, so the data capture
					// holds the whole record.
					inputReader.stopCollect(true);
					// handed on, so it is no longer part of an invalid row
					inputReader.curDataPortion = null;

					return;
				}
				break;
			default:
				// Characters, comments and other non-element events are copied unchanged.
				outputWriter.add(event);
				break;
			}
			event = inpReader.nextEvent();
		}
	}

	/*
	 * Skip to data element that specified as start for input reading
	 */
	protected void skipToStartPosition() throws XMLStreamException {
		long adjStartPosition = 0;
		String elName;

		// startPosition is one-based: 0 or 1 reads from the first record, while 3 gives
		// adjStartPosition 2, so two records are skipped and curDataIndex starts at 2.
		if (startPosition > 0) {
			adjStartPosition = startPosition - 1;
		}

		if (adjStartPosition <= 0) {
			// Reading should start from very beginning
			return;
		}
		curDataIndex = adjStartPosition;

		// Read file from beginning until required position
		XMLEvent event = inputReader.nextEvent();

		// Counts records by their end tags and adds each skipped one to its type counter. No
		// capture is active, so nothing read here is collected.
		while (!event.isEndDocument()) {
			switch (event.getEventType()) {
			case XMLEvent.END_ELEMENT:
				elName = event.asEndElement().getName().getLocalPart();
				if (INPUT_ELM_IMD.equals(elName)) {
					recordCountUsage++;
					adjStartPosition--;
					if (adjStartPosition == 0) {
						startPosition = 0;
						return;
					}
				}

				if (INPUT_ELM_EVENT.equals(elName)) {
					recordCountEvents++;
					adjStartPosition--;
					if (adjStartPosition == 0) {
						startPosition = 0;
						return;
					}
				}
				break;
			}
			event = inputReader.nextEvent();
		}
		// Reached when the document holds fewer records than the skip. The reader is then at the
		// end, which loadNextPortion detects through hasNext.
		startPosition = 0;
	}
}
