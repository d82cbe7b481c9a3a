package com.norritec.d8.osb.itronxml;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d1.sgg.osb.common.FileProcessor3;
import com.norritec.d8.osb.common.MessageRepository;
import com.norritec.d8.osb.common.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Splits an XML export into one output document per ReadData element. Each output has the root
 * ITRONExportDocument with Origin, an optional ServProvExtRefId, the copied ReadData and the
 * RequestMetadata. It also keeps the matching slice of the original input for error reports.
 */
public class FileParserItronXML implements FileParser {

	protected FileProcessor3 fileProcessor = null;

	protected String origin = "";

	protected long startPosition = 0;

	protected boolean eof = false;

	protected InputStream input;

	protected ByteArrayOutputStream lastPortion = null;

	// Namespace and prefix for the output portion.
	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/itronXML";

	protected static final String OUTPUT_PREFIX = "";

	// Root element for the portion to be persisted as an input file
	private static final String OUTPUT_ELM_ROOT = "ITRONExportDocument";

	private static final String OUTPUT_ELM_ORIGIN = "Origin";

	private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";

	private static final String INPUT_ELM_ReadDataCollection = "ReadDataCollection";

	private static final String INPUT_ELM_ReadData = "ReadData";

	private int recordCount = 0;

	protected XMLOutputFactory outputFactory = XMLOutputFactory
			.newInstance();

	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();

	protected ByteArrayOutputStream outputStream = null;

	private static final int OUTPUT_MIN_SIZE = 256;

	protected XmlEventTrackingReader inputReader = null;

	/**
	 * Private and never reassigned here, so the transaction type is always USAGE.
	 */
	private boolean isUsage = true;

	/**
	 * Leaves lastPortion null unless a complete ReadData was collected, so getNextStream returns
	 * null after an error or at the end of the input.
	 */
	protected void loadNextPortion() throws IOException {

		// Close the buffer used for the last portion. This is done as our
		// first task in case an error occurs and we skip the record.
		if (lastPortion != null) {
			lastPortion.close();
			lastPortion = null;
		}

		// Taken before reading, so an invalid row is saved at the position where this portion
		// began.
		long curInputPosition = fileProcessor.getCurrentInputPosition();

		try {

			XMLEventWriter outputWriter = createOutputWriter();

			// Create the input reader if not yet done.
			// This postpones parsing and reading input until the first
			// data is requested.
			// Any parsing errors occurring will be thrown here.
			if (inputReader == null) {
				initInputReader();
			}

			boolean populateOutput = false;

			// The skip may have read to the end of the document
			if (!inputReader.hasNext()) {
				eof = true;
				return;
			}

			// Current event in input stream (note behavior when being at end)
			XMLEvent event = inputReader.nextEvent();

			// Loop while there are more events. Return when a complete
			// ReadData portion has been collected or when end is reached
			while (!event.isEndDocument()) {

				// Labelled block: "break processEvent" skips the copy step below so the ReadData
				// start is not written twice, while a plain "break" falls through to it.
				processEvent: {

				switch (event.getEventType()) {

				case XMLEvent.START_ELEMENT:

					// Start collecting information if a relevant element
					// starts. Thereafter all elements are included
					if (!populateOutput) {
						String elName = event.asStartElement().getName()
								.getLocalPart();
						if (INPUT_ELM_ReadData.equals(elName)) {
							// Tell the 'tracking' reader that the result portion
							// starts. From here the tracking reader keeps last
							// processed event in memory until the result portion
							// is finished or until the 'startResult' method of
							// the tracking reader is again invoked.
							inputReader.startResult(event);

							// Also start the new document
							outputWriter.add(eventFactory.createStartElement(
									OUTPUT_PREFIX, OUTPUT_NAMESPACE, FileParserItronXML.INPUT_ELM_ReadData));

							populateOutput = true;

							// The start element has already been written
							break processEvent;
						}
					}

					break;

				case XMLEvent.END_ELEMENT:

					// End collecting information if a relevant element ends. We
					// will not include the last event after the result portion.
					if (populateOutput) {
						String elName = event.asEndElement().getName()
								.getLocalPart();
						if (INPUT_ELM_ReadData.equals(elName)) {
							// Close this document element
							outputWriter.add(eventFactory.createEndElement(
									OUTPUT_PREFIX, OUTPUT_NAMESPACE, FileParserItronXML.INPUT_ELM_ReadData));

							// Tell the 'tracking' reader that the result portion
							// ends. This will make sure the last event
							// processed from input portion is not used for the
							// next result record.
							inputReader.stopCollect(true);
							
							// Returns before the eof check below, so the call after the last
							// record reads on to the end of the document, sets eof and yields no
							// portion.
							completeOutput(outputWriter);

							lastPortion = outputStream;
							
							++recordCount;

							return;
						}
					}
					break;
				}

				// Elements are rebuilt from their local name only, in the output namespace.
				// Attributes and namespace declarations of copied elements are not carried over.
				// Text and other events are copied as they are.
				if (populateOutput) {

					if (event.getEventType() == XMLEvent.START_ELEMENT) {

						String elName = event.asStartElement().getName()
								.getLocalPart();

						// Setting the namespace again to the default ns for
						// this particular writer. This will in effect cause a
						// regeneration of this default namespace. The output
						// XML will thereby no longer contain prefixes.
						outputWriter.add(eventFactory.createStartElement(
								OUTPUT_PREFIX, OUTPUT_NAMESPACE, elName));

					} else if (event.getEventType() == XMLEvent.END_ELEMENT) {

						String elName = event.asEndElement().getName()
								.getLocalPart();
						outputWriter.add(eventFactory.createEndElement(
								OUTPUT_PREFIX, OUTPUT_NAMESPACE, elName));

					} else {
						outputWriter.add(event);
					}

				}

				}

				event = inputReader.nextEvent();
				eof = event.isEndDocument();

			} // end while end not reached

		} catch (ParseException ex) {

			// Parse and stream errors stop further reading for this file.
			eof = true;

			fileProcessor.saveInvalidRow(curInputPosition,
					getCurrentInputPortion(), ex.getMessageOUAF());

		} catch (XMLStreamException ex) {

			eof = true;

			fileProcessor.saveInvalidRow(curInputPosition,
					getCurrentInputPortion(), ex.getMessage());

		} catch (Exception ex) {

			// Only register the error; eof is left unchanged so processing
			// continues from the current position in the input stream.
			fileProcessor.saveInvalidRow(curInputPosition,
					getCurrentInputPortion(), ex.getMessage());

		}
	}

	/**
	 * Complete the output file. The main task is to insert the processed metadata. The metadata is extracted in the
	 * XmlEventTrackingReader.
	 * 
	 * @param outputWriter
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	private void completeOutput(XMLEventWriter outputWriter) throws XMLStreamException, IOException {

		// Ensure everything added up to here is written
		outputWriter.flush();
		
		// Add metadata portion. This is written directly to the output stream. The portion for input file in the tracking reader is unchanged
		outputStream.write(inputReader.metadataPortion.getBytes());
		
		// Ensure everything up to here is written
		outputStream.flush();
		
		// Add last part of output file
		outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		// The root start tag was opened in createOutputWriter; this closes it.
		outputWriter.add(eventFactory.createEndDocument());
		
		// Ensure everything added up to here is executed
		outputWriter.flush();
		
	}
	
	
	/**
	 * Initializes the output buffer and the documents namespace.
	 * 
	 * @return Writer used to populate document
	 * @throws XMLStreamException
	 */
	protected XMLEventWriter createOutputWriter() throws XMLStreamException {

		// A fresh buffer per portion; lastPortion keeps a reference to it once the portion is
		// complete.
		outputStream = new ByteArrayOutputStream(
				FileParserItronXML.OUTPUT_MIN_SIZE);

		XMLEventWriter retVal = outputFactory.createXMLEventWriter(
				outputStream);

		retVal.add(eventFactory.createStartDocument());

		retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX,
				OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		// Declaring the namespace and making it the default lets every later element in
		// OUTPUT_NAMESPACE be written without a prefix.
		retVal.add(eventFactory.createNamespace(OUTPUT_NAMESPACE));
		retVal.setDefaultNamespace(OUTPUT_NAMESPACE);

		retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX,
				OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		retVal.add(eventFactory.createCharacters(this.origin));
		retVal.add(eventFactory.createEndElement(OUTPUT_PREFIX,
				OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));

		// ServProvExtRefId is only written when the processor also implements FileProcessor2.
		if (fileProcessor instanceof FileProcessor2) {
			String spExtRefId = ((FileProcessor2) fileProcessor)
					.getServiceProviderExternalReferenceId();
			retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX,
					OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
			retVal.add(eventFactory.createCharacters(spExtRefId));
			retVal.add(eventFactory.createEndElement(OUTPUT_PREFIX,
					OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
		}

		return retVal;

	}

	protected void initInputReader() throws XMLStreamException,
			FactoryConfigurationError, IOException, ParseException {

		if (inputReader == null) {

			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Do not resolve external entities
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

			// The tracking reader's constructor reads the header and RequestMetadata at once, so a
			// missing RequestMetadata, input, DataArrived or ReadDataCollection raises
			// ParseException here.
			inputReader = new XmlEventTrackingReader(inputFactory
					.createXMLEventReader(input, "UTF-8"));

			if (startPosition > 0) {
				// On restart, consumes the records already processed before the first portion is
				// built.
				skipTo(startPosition);
			}

		}

	}

	/**
	 * Counts ReadData end elements and also advances recordCount, so getPosition includes skipped
	 * records. For example, skipToPosition 3 stops right after the third ReadData end, and the
	 * next portion is the fourth. Returns at end of document if fewer records exist.
	 */
	protected void skipTo(long skipToPosition) throws XMLStreamException {

		if (skipToPosition <= 0) {
			return;
		}

		// Current event
		XMLEvent event = inputReader.nextEvent();

		// Traverse input until EOF
		while (!event.isEndDocument()) {

			if (event.getEventType() == XMLEvent.END_ELEMENT) {

				String elName = event.asEndElement().getName().getLocalPart();

				// Only relevant element is ReadData
				if (INPUT_ELM_ReadData.equals(elName)) {

					++recordCount;

					// Did we reach the number to skip?
					if (--skipToPosition == 0) {
						return;
					}
				}
			}

			event = inputReader.nextEvent();
		}
	}

	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		if (isUsage) {
			return FileProcessor.TransactionType.USAGE;
		} else {
			return FileProcessor.TransactionType.EVENT;
		}
	}

	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		// Only USAGE transactions are counted; any other type reports 0.
		return type.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
	}

	// Returns the input portion for the current record, or null if there is
	// no input reader yet.
	@Override
	public byte[] getCurrentInputPortion() {

		return inputReader != null ? inputReader.getCurrentInputPortion()
				: null;

	}

	@Override
	public InputStream getNextStream() throws IOException {

		InputStream retVal = null;

		if (!eof) {

			loadNextPortion();

			if (lastPortion != null) {
				retVal = new ByteArrayInputStream(lastPortion.toByteArray());
			}

		}

		return retVal;

	}

	@Override
	public long getPosition() {
		return recordCount;
	}

	@Override
	public int getTotalExpected() {
		// No total is computed before parsing.
		return -1;
	}

	@Override
	public void setInputStream(InputStream input) {
		this.input = input;

	}

	@Override
	public void setProcessor(FileProcessor processor) {
		// Throws ClassCastException unless the processor implements FileProcessor3.
		fileProcessor = (FileProcessor3) processor;
		origin = fileProcessor.getOrigin();
	}

	@Override
	public void setStartPosition(long position) {
		startPosition = position;
	}

	// Wrapping reader which keeps track of input for current result row. This
	// is done by saving the last event and subsequent events until it is told
	// otherwise
	public class XmlEventTrackingReader implements XMLEventReader {

		/**
		 * Wraps the source reader and records three fixed slices of the input: the header, the
		 * original RequestMetadata and the ReadDataCollection start tag. From these plus the
		 * current ReadData and closing tags, a well-formed input portion can be rebuilt for each
		 * record.
		 */
		private final static String INPUT_ITRON_DATA_NAMESPACE = "http://www.itron.com/ami/2008/10/data";

		private final static String INPUT_ELM_RequestMetadata = "RequestMetadata";
		private final static String INPUT_ELM_input = "input";
		private final static String INPUT_ELM_DataArrived = "DataArrived";
		
		protected ByteArrayOutputStream curResultPortion = null;

		protected XMLEventWriter resultWriter = null;

		protected String headerPortion = "";
		
		protected String metadataPortion = "";
		
		protected String metadataPortionOriginal = "";

		protected String readDataCollectionPortion = "";

		protected String trailingPortion = "";

		private XMLEventReader target = null;

		private XMLEvent lastEvent = null;

		private XMLEvent eventReadDataCollection = null;
		
		private XMLEvent eventInput = null;

		private XMLEvent eventDataArrived = null;
		
		private boolean noCurrentInputPortion = false;

		private boolean processRequestMetaData = true;
		
		/**
		 * Order matters: the header scan leaves lastEvent on the RequestMetadata start, which
		 * collectRequestMetadata then expects. If ReadDataCollection comes first, metadata is
		 * skipped and metadataPortion stays empty.
		 */
		public XmlEventTrackingReader(XMLEventReader target) throws XMLStreamException, IOException, ParseException {
			this.target = target;
			collectHeaderInfo();
			if (processRequestMetaData) {
				collectRequestMetadata();
			}
			populatePortions();
		}

		public void collectRequestMetadata() throws XMLStreamException, IOException, ParseException {
			
			// Requires lastEvent to be a start element, as left by collectHeaderInfo.
			String elName = lastEvent.asStartElement().getName().getLocalPart();
			// Only relevant element is RequestMetadata
			if (!INPUT_ELM_RequestMetadata
					.equals(elName)) {
				// Set before throwing so error reports get null rather than an incomplete portion.
				noCurrentInputPortion = true;
				throw new ParseException(MessageRepository.payloadMissingRequestMetadata());
			}
			
			ByteArrayOutputStream metadataOutputStream = new ByteArrayOutputStream(
					FileParserItronXML.OUTPUT_MIN_SIZE);
			ByteArrayOutputStream metadataOutputStreamOriginal = new ByteArrayOutputStream(
					FileParserItronXML.OUTPUT_MIN_SIZE);
			// Writes stripped elements to metadataPortion, used in the output, and unchanged
			// events to metadataPortionOriginal, used to rebuild the input portion.
			XMLEventWriter metadataWriter = new NameSpaceStripper(
					FileParserItronXML.this.outputFactory
							.createXMLEventWriter(metadataOutputStream), FileParserItronXML.this.outputFactory
							.createXMLEventWriter(metadataOutputStreamOriginal));
			metadataWriter.add(lastEvent);
			
			QName readDataCollectionMetadataQName =  new QName(INPUT_ITRON_DATA_NAMESPACE,
					FileParserItronXML.INPUT_ELM_ReadDataCollection);
			
			QName inputQName =  new QName(INPUT_ITRON_DATA_NAMESPACE,
					INPUT_ELM_input);

			// Current event in input stream (note behavior when being at end)
			XMLEvent event = target.nextEvent();

			// Loop while there are more events. Break out of loop when
			// the end of RequestMetadata is reached or when end is reached
			metadataLoop:
			while (!event.isEndDocument()) {

				metadataWriter.add(event);
				
				switch (event.getEventType()) {

				case XMLEvent.END_ELEMENT:

					elName = event.asEndElement().getName()
							.getLocalPart();
					
					if (INPUT_ELM_RequestMetadata
							.equals(elName)) {
						// traverseTo ReadDataCollections
						eventReadDataCollection = traverseTo(
									readDataCollectionMetadataQName, inputQName, null);
						break metadataLoop;
					}
					
					break;
				}

				
				event = target.nextEvent();
				// Sets the outer parser's eof field.
				eof = event.isEndDocument();

			}
			
			metadataWriter.flush();
			
			metadataPortion = metadataOutputStream.toString();
			metadataPortionOriginal = metadataOutputStreamOriginal.toString();
			
			metadataWriter.close();
			metadataOutputStream.close();
			metadataOutputStreamOriginal.close();
			
		}
		
		private void populatePortions() throws XMLStreamException, IOException, ParseException {

			if (eventReadDataCollection!=null && eventDataArrived!=null && eventInput!=null)  {
				
				ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(
						FileParserItronXML.OUTPUT_MIN_SIZE);
				XMLEventWriter headerWriter =  FileParserItronXML.this.outputFactory.createXMLEventWriter(headerOutputStream);
				headerWriter.add(eventReadDataCollection);
				// An empty text event makes the writer finish the open start tag, so the string
				// holds a complete tag.
				headerWriter
						.add(FileParserItronXML.this.eventFactory.createCharacters(""));
				headerWriter.flush();
				this.readDataCollectionPortion = headerOutputStream.toString();
				headerWriter.close();
				headerOutputStream.close();
				
				QName readDataCollectionName = eventReadDataCollection.asStartElement().getName();
				QName dataArrivedName = eventDataArrived.asStartElement().getName();
				QName inputName = eventInput.asStartElement().getName();
				
				// Closes the elements in nesting order ReadDataCollection, input, DataArrived,
				// reusing their prefixes. With prefix "d" this gives
				// "</d:ReadDataCollection></d:input></d:DataArrived>"; an empty prefix drops the
				// colon.
				trailingPortion = String.format("</%1$s%2$s%3$s></%4$s%5$s%6$s></%7$s%8$s%9$s>", 
						readDataCollectionName.getPrefix(), 			readDataCollectionName.getPrefix().length()>0? ":" : "", readDataCollectionName.getLocalPart(),
						inputName.getPrefix(), 							inputName.getPrefix().length()>0? ":" : "", inputName.getLocalPart(),
						dataArrivedName.getPrefix(), 					dataArrivedName.getPrefix().length()>0? ":" : "", dataArrivedName.getLocalPart()
						);
			} else {
				noCurrentInputPortion = true;
				throw new ParseException(MessageRepository.payloadIncorrectFormat());
			}
		}
		
		/**
		 * Stops at the first ReadDataCollection or RequestMetadata start. That event is not
		 * written to the header and stays in lastEvent. Start events of input and DataArrived seen
		 * on the way are remembered for the trailing tags.
		 */
		protected void collectHeaderInfo() throws XMLStreamException, IOException, ParseException{

			ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(
					FileParserItronXML.OUTPUT_MIN_SIZE);

			XMLEventWriter headerWriter =  FileParserItronXML.this.outputFactory.createXMLEventWriter(headerOutputStream);

			// Current event in input stream (note behavior when being at end)
			XMLEvent event = target.nextEvent();

			// Loop while there are more events or until relevant element is found
			while (!event.isEndDocument()) {

				lastEvent = event;
				
				if (lastEvent.getEventType() == XMLEvent.START_ELEMENT) {
					String elName = lastEvent.asStartElement().getName().getLocalPart();
					if (FileParserItronXML.INPUT_ELM_ReadDataCollection.equals(elName)) {
						// If ReadDataCollection is reached we're done with the header
						eventReadDataCollection = event;
						processRequestMetaData = false;
						break;
					} else if (INPUT_ELM_RequestMetadata.equals(elName)) {
						// If RequestMetadata is reached we're done with the header
						break;
					} else if (INPUT_ELM_input.equals(elName)) {
						eventInput = event;
					} else if (INPUT_ELM_DataArrived.equals(elName)) {
						eventDataArrived = event;
					}
				}

				headerWriter.add(event);
				event = target.nextEvent();
				eof = event.isEndDocument();

			}

			headerWriter
					.add(FileParserItronXML.this.eventFactory.createCharacters(""));
			headerWriter.flush();
			headerPortion = headerOutputStream.toString();
			headerWriter.close();
			headerOutputStream.close();
		}

		/**
		 * Returns the first start element named elName, or null if the end of withinElName or of
		 * the document comes first. Events are copied to writer only when it is not null.
		 */
		protected XMLEvent traverseTo(QName elName, QName withinElName, XMLEventWriter writer)
				throws XMLStreamException {

			// Current event to be returned
			XMLEvent retVal = null;

			String elNameStr = elName.toString();
			String withinElNameStr = withinElName.toString();
			
			// Current event in input stream (note behavior when being at end)
			XMLEvent event = target.nextEvent();

			// Loop while there are more events or until relevant elementEnd
			while (!event.isEndDocument()) {

				if (writer != null) {
					writer.add(event);
				}

				switch (event.getEventType()) {

				case XMLEvent.START_ELEMENT:

					QName startName = event.asStartElement().getName();

					if (startName.toString().equals(elNameStr)) {
						retVal = event;
						return retVal;
					}
					break;

				case XMLEvent.END_ELEMENT:

					QName endName = event.asEndElement().getName();

					if (endName.toString().equals(withinElNameStr)) {
						return retVal;
					}
					break;
				}

				event = target.nextEvent();
				eof = event.isEndDocument();

			}

			// End of document reached without reaching internal End Element
			return retVal;

		}

		public byte[] getCurrentInputPortion() {

			if (noCurrentInputPortion) {
				return null;
			}

			// Rebuilds a complete document around the current record: header, original metadata,
			// ReadDataCollection start, current ReadData, then closing tags. Between records, and
			// before the first one, there is no current ReadData.
			StringBuilder sb = new StringBuilder(headerPortion);
			sb.append(metadataPortionOriginal);
			sb.append(readDataCollectionPortion);
			if (resultWriter != null) {
				sb.append(curResultPortion.toString());
			}
			sb.append(trailingPortion);

			return sb.toString().getBytes();

		}

		/**
		 * Setting lastEvent to the ReadData start makes the next nextEvent call write it first,
		 * since collection lags one event behind.
		 */
		public void startResult(XMLEvent startEvent)
				throws XMLStreamException {

			curResultPortion = new ByteArrayOutputStream(
					FileParserItronXML.OUTPUT_MIN_SIZE);
			resultWriter =  FileParserItronXML.this.outputFactory
					.createXMLEventWriter(curResultPortion);

			lastEvent = startEvent;

		}

		public void stopCollect(boolean addLast) throws XMLStreamException {

			if (resultWriter == null) {
				// No current, nothing to do but return
				return;
			}

			// Because of that lag, the closing ReadData event has not been written yet; addLast
			// writes it.
			if (addLast && lastEvent != null) {
				resultWriter.add(lastEvent);
			}

			resultWriter.flush();
			// Clearing both stops collection until the next startResult and keeps the final event
			// from being added again.
			resultWriter = null;
			lastEvent = null;

		}

		@Override
		public void close() throws XMLStreamException {
			target.close();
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
		public XMLEvent nextEvent() throws XMLStreamException {

			// Invoked first time after startResult, lastEvent is the
			// start event
			if (lastEvent != null && resultWriter != null) {
				// Save previous event and return next
				resultWriter.add(lastEvent);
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
		public Object next() {
			return target.next();
		}

		@Override
		public void remove() {
			target.remove();
		}

	}
	
	/**
	 * Sends every event unchanged to targetNonStripped. Elements go to target rebuilt by local
	 * name in OUTPUT_NAMESPACE, without attributes. Apart from add, flush and close, all calls go
	 * to target only.
	 */
	public class NameSpaceStripper implements XMLEventWriter {
		
		private XMLEventWriter target = null;
		
		private XMLEventWriter targetNonStripped = null;
		
		public NameSpaceStripper(XMLEventWriter target, XMLEventWriter targetNonStripped) {
			this.target = target;
			this.targetNonStripped = targetNonStripped;
		}
		
		@Override
		public void add(XMLEvent event) throws XMLStreamException {
			
			targetNonStripped.add(event);
			
			String elName;
			switch (event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					elName = event.asStartElement().getName()
								.getLocalPart();
					target
							.add(FileParserItronXML.this.eventFactory
									.createStartElement(FileParserItronXML.OUTPUT_PREFIX,
											FileParserItronXML.OUTPUT_NAMESPACE, elName));
					
					break;
					
				case XMLEvent.END_ELEMENT:
					elName = event.asEndElement().getName()
								.getLocalPart();					
					target								
							.add(FileParserItronXML.this.eventFactory
									.createEndElement(FileParserItronXML.OUTPUT_PREFIX,
											FileParserItronXML.OUTPUT_NAMESPACE, elName));
					break;
				default:
					target.add(event);
					break;
			}
			
		}

		@Override
		public void add(XMLEventReader readerArg) throws XMLStreamException {
			// Copying from a whole reader is not supported.
			throw new XMLStreamException(new NotImplementedException());
		}

		@Override
		public void close() throws XMLStreamException {
			target.close();
			targetNonStripped.close();
		}

		@Override
		public void flush() throws XMLStreamException {
			target.flush();
			targetNonStripped.flush();
		}

		@Override
		public NamespaceContext getNamespaceContext() {
			return target.getNamespaceContext();
		}

		@Override
		public String getPrefix(String uri) throws XMLStreamException {
			return target.getPrefix(uri);
		}

		@Override
		public void setDefaultNamespace(String uri) throws XMLStreamException {
			target.setDefaultNamespace(uri);		
		}

		@Override
		public void setNamespaceContext(NamespaceContext context)
				throws XMLStreamException {
			target.setNamespaceContext(context);
		}

		@Override
		public void setPrefix(String prefix, String uri)
				throws XMLStreamException {
			target.setPrefix(prefix, uri);
		}
	}

}
