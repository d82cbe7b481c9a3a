package com.norritec.d4.osb.event;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Parses Echelon event XML into individual device event XMLs.
 * 
 */
public class FileParserEchEvent implements FileParser {

	protected FileProcessor fileProcessor = null;
	protected String origin= "";
	/**
	 * Counted in EVENTHISTORY records, not bytes; see skipTo.
	 */
	protected long startPosition = 0l;
	protected boolean eof = false;
	protected InputStream input;
	protected ByteArrayOutputStream lastPortion = null;
	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/EchelonEvent";
	protected static final String OUTPUT_PREFIX = "";

	private static final String OUTPUT_ELM_ROOT = "DeviceEvents";
	private static final String OUTPUT_ELM_DE = "DeviceEvent";
	private static final String OUTPUT_ELM_ORIGIN = "Origin";
	private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
	private static final String OUTPUT_ELM_BATCHID  = "BATCHID";
	private static final String OUTPUT_ELM_BATCHIDENTITY  = "BATCHIDENTITY";
	
	private static final String INPUT_ELM_EVENTHISTORYLIST = "EVENTHISTORYLIST";
	private static final String INPUT_ELM_EVENTHISTORY = "EVENTHISTORY";
	private static final String INPUT_ELM_ID = "ID";
	private static final String INPUT_ELM_IDENTITY = "IDENTITY";
	
	private int recordCount = 0;

	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	protected ByteArrayOutputStream outputStream = null;
	private static final int OUTPUT_MIN_SIZE = 256;
	
	protected XmlEventTrackingReader inputReader = null;

	

	@Override
	public InputStream getNextStream() throws IOException {
		InputStream retVal = null;
		if (!eof) {
			
			// NOTE that this is how close() gets called on the outputStream
			loadNextPortion();
			// lastPortion is null when the document ended without another EVENTHISTORY or when
			// this call failed, so null is returned in both cases.
			if(lastPortion!=null){
					retVal = new ByteArrayInputStream(lastPortion.toByteArray());
			}
			
		}
		return retVal;
	}
	
	protected void loadNextPortion() throws IOException {
		if(lastPortion != null){
			lastPortion.close() ;
			lastPortion = null;
		}
		// the next portion is a self-contained xml document holding one EVENTHISTORY
		long curInputPosition = fileProcessor.getCurrentInputPosition();
		boolean populateOutput = false;
		XMLEventWriter outputWriter;
		XMLEvent event;
		try {
			outputWriter = createOutputWriter();
			if(inputReader == null){
				initInputReader();
			}
			// The header scan or the skip may have read to the end of the document
			if (!inputReader.hasNext()) {
				eof = true;
				return;
			}
			event = inputReader.nextEvent();
			
			// Output starts with the EVENTHISTORY element
			
			while (!event.isEndDocument()) {
				// Events before the first EVENTHISTORY start element, and between records, are
				// read and dropped.
				if (event.getEventType() == XMLStreamConstants.START_ELEMENT && !populateOutput && INPUT_ELM_EVENTHISTORY.equals(event.asStartElement().getName().getLocalPart())  ){
					populateOutput = true;
					// Now start tracing. 
					inputReader.startResult(event);
					// Output order inside DeviceEvent is Origin, optional ServProvExtRefId,
					// optional BATCHID and BATCHIDENTITY, and then the copied EVENTHISTORY.
					addBatchInfoToOutput(outputWriter);
					outputWriter.add(event);
				}else if (event.getEventType() == XMLStreamConstants.END_ELEMENT && populateOutput && INPUT_ELM_EVENTHISTORY.equals(event.asEndElement().getName().getLocalPart())  ){
					//Write this last event and then stop the current writer
					outputWriter.add(event);
					// Writes the end EVENTHISTORY event into the tracked result portion, then
					// detaches the result writer.
					inputReader.stopCollect(true);
					// closing DeviceEvent and DeviceEvents
					completeOutput(outputWriter);
					lastPortion = outputStream;
					recordCount ++;
					return;
				
				}else if (populateOutput) {
					outputWriter.add(event);
				}
				event = inputReader.nextEvent();
				// When the document ends before another record, the loop exits with lastPortion
				// still null.
				eof = event.isEndDocument();
			}
		} catch (XMLStreamException ex) {
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
			// A parse error ends the file: eof stops any further reads.
			eof = true;
		}catch (Exception ex) {
			// Other failures record the row but leave eof as is, so the next call resumes from
			// where the reader stopped.
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
		}
	}
	
	private void addBatchInfoToOutput(XMLEventWriter outputWriter) throws XMLStreamException {
		if(inputReader.batchId!=null){
			outputWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX,OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
			outputWriter.add(eventFactory.createCharacters(inputReader.batchId));
			outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX,OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
		}
		if(inputReader.batchIdentity!=null){
			outputWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX,OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
			outputWriter.add(eventFactory.createCharacters(inputReader.batchIdentity));
			outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX,OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
		}
	
	}

	private void completeOutput(XMLEventWriter outputWriter) throws XMLStreamException {
		outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_DE));
		outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		outputWriter.add(eventFactory.createEndDocument());
		outputWriter.flush();
	}

	protected XMLEventWriter createOutputWriter() throws XMLStreamException {
		// A fresh buffer is used for every record. lastPortion keeps a reference to it until the
		// next call closes it.
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter retVal = outputFactory.createXMLEventWriter(outputStream);
		retVal.add(eventFactory.createStartDocument());
		
		//Write the root element START
		retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE,
				OUTPUT_ELM_ROOT));
		// The namespace event must directly follow the root start element it declares on.
		retVal.add(eventFactory.createNamespace(OUTPUT_NAMESPACE));
		retVal.setDefaultNamespace(OUTPUT_NAMESPACE);

		retVal.add(eventFactory.createStartElement(
				OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_DE));

		retVal.add(eventFactory.createStartElement(
				OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		retVal.add(eventFactory.createCharacters(origin));
		retVal.add(eventFactory.createEndElement(
				OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		// ServProvExtRefId is written only for FileProcessor2 processors.
		if(fileProcessor instanceof FileProcessor2){
			String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
			retVal.add(eventFactory.createStartElement(
					OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
			retVal.add(eventFactory.createCharacters(spExtRefId ));
			retVal.add(eventFactory.createEndElement(
					OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
		}
		
		return retVal;
	}

	protected void initInputReader() throws XMLStreamException,
			FactoryConfigurationError, IOException {
		if (inputReader == null) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are not loaded, and entity references are passed through as events
			// instead of being expanded.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);

			inputReader = new XmlEventTrackingReader(factory
					.createXMLEventReader(input, "UTF-8"));
			inputReader.collectHeaderInfo();
			// Skipping happens after the header is collected, so batch ID, IDENTITY and
			// headerPortion are set even when a run is restarted.
			if (startPosition > 0l) {
				skipTo(startPosition);
			}
		}
	}

	/**
	 * Skips whole records. For example, a position of 3 returns right after the third end
	 * EVENTHISTORY, and the next portion holds the fourth record. recordCount is raised for every
	 * skipped record, so getPosition includes skipped records.
	 */
	protected void skipTo(long skipToPosition) throws XMLStreamException {
		if (skipToPosition <= 0l) {
			return;
		}
		// Count completed EVENTHISTORY records until the start position is reached
		XMLEvent event = inputReader.nextEvent();
		while (!event.isEndDocument()) {
			if (event.getEventType() == XMLStreamConstants.END_ELEMENT ) {
				String elName = event.asEndElement().getName().getLocalPart();
				if(INPUT_ELM_EVENTHISTORY.equals(elName)){
					recordCount ++;
					// found a result See if we are done.
					skipToPosition--;
					if(skipToPosition==0){
						return;
					}
				}
			}
			event = inputReader.nextEvent();
		}
	}

	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.EVENT;
	}

	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		return type.equals(FileProcessor.TransactionType.EVENT) ? recordCount : 0;
	}

	@Override
	public byte[] getCurrentInputPortion() {
		// No reader yet when the input's prolog is malformed
		return inputReader != null ? inputReader.getCurrentInputPortion() : null;
	}

	@Override
	public long getPosition() {
		// This is the same count that setStartPosition expects, so passing it back resumes after
		// the last counted record.
		return recordCount;
	}

	@Override
	public int getTotalExpected() {
		return -1;
	}

	@Override
	public void setInputStream(InputStream input) {
		this.input = input;
	}

	@Override
	public void setProcessor(FileProcessor processor) {
		this.fileProcessor = processor;
		this.origin = fileProcessor.getOrigin();
	}

	@Override
	public void setStartPosition(long position) {
		this.startPosition = position;
	}


	public class XmlEventTrackingReader implements XMLEventReader {
		
		/**
		 * These are the end tags of the elements enclosing EVENTHISTORYLIST, so header plus result
		 * portion reads as a complete document.
		 */
		private static final String CUR_PORT_END = "</EVENTHISTORYLIST></BATCH></APIPAYLOAD></RETURNS>";
		
		protected String batchId = null;
		protected String batchIdentity = null;
		protected ByteArrayOutputStream curResultPortion = null;
		protected XMLEventWriter resultWriter = null;
		protected String headerPortion = "";
		private XMLEventReader target = null;
		private XMLEvent lastEvent = null;
		
		public XmlEventTrackingReader(XMLEventReader target) throws XMLStreamException {
			this.target = target;
		}
		
		/**
		 * Collects the header up to EVENTHISTORYLIST, picking up the batch ID and IDENTITY.
		 * @throws XMLStreamException 
		 * @throws IOException 
		 */
		protected void collectHeaderInfo() throws XMLStreamException, IOException{
			ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			XMLEventWriter headerWriter = outputFactory.createXMLEventWriter(headerOutputStream, "UTF-8");
			XMLEvent event = target.nextEvent();
			while(!event.isEndDocument()) {
				headerWriter.add(event);
				if(event.getEventType()==XMLStreamConstants.START_ELEMENT  ){
					String elName = event.asStartElement().getName().getLocalPart();
					// Any ID or IDENTITY element in the header is taken, and a later one
					// overwrites an earlier one.
					if(INPUT_ELM_ID.equals(elName)){
						this.batchId = getCharactersOrNull(headerWriter);
					}else if(INPUT_ELM_IDENTITY.equals(elName)){
						this.batchIdentity = this.getCharactersOrNull(headerWriter);
					}else if (INPUT_ELM_EVENTHISTORYLIST.equals(elName)){
						// We are at the spot we want. Exit
						break;
					}
				} 
				event = target.nextEvent();
				// Reaching the end before EVENTHISTORYLIST marks the file as finished, with no
				// records.
				FileParserEchEvent.this.eof = event.isEndDocument();
			}
			headerWriter.add(eventFactory.createCharacters(""));
			
			headerWriter.flush();
			this.headerPortion = headerOutputStream.toString(StandardCharsets.UTF_8);
			headerWriter.close();
			headerOutputStream.close();
		}

		/**
		 * Reads the characters following the current start element. Returns null
		 * for an empty element; any other event throws an XMLStreamException.
		 * @param tracer 
		 * @return
		 * @throws XMLStreamException
		 */
		private String getCharactersOrNull(XMLEventWriter tracer) throws XMLStreamException {
			String retVal = null;
			
			// expecting characters
			XMLEvent event = target.nextEvent();
			tracer.add(event);
			if(event.isCharacters()){
				retVal = event.asCharacters().getData();

				// head off multiple  blocks of character data
				// give the expected one more whirl.
				event  = target.nextEvent();
				tracer.add(event);
				if( event.isCharacters()){
					// Adjacent character events are joined. For example, "AB" delivered as "A" and
					// "B" returns "AB".
					StringBuilder sb = new StringBuilder(retVal);
					sb.append(event.asCharacters().getData());
					event = target.nextEvent();
					
					while( event.isCharacters()){
						tracer.add(event);
						sb.append(event.asCharacters().getData());
						event = target.nextEvent();
					}
					// the end tag that stopped the loop
					tracer.add(event);
					retVal = sb.toString();
					return retVal;
				}
			}else if(event.isEndElement()){
				// For an empty element the end element has already been copied to the tracer.
				retVal = null;
			}else{
				throw new XMLStreamException("Invalid structure. Expected characters.");
			}

			return retVal;
		
		}
	
		
		/**
		 * Returns the collected header followed by the current result portion,
		 * closed by the end tags of the enclosing elements.
		 * 
		 * @return
		 */
		public byte[] getCurrentInputPortion() {
			// Add the Root element and batch element so we know what object
			// type you are dealing with.
			StringBuilder sb = new StringBuilder(headerPortion);
			if (resultWriter != null) {
				// Only a record still being read; stopCollect ends it once it has been handed on.
				sb.append(curResultPortion.toString(StandardCharsets.UTF_8));
			}
			sb.append(CUR_PORT_END);
			// UTF-8, as the writers produce it.
			return sb.toString().getBytes(StandardCharsets.UTF_8);
		}


		/**
		 * Starts collecting the input of a result, beginning with the given event.
		 * @param startEvent
		 * @throws XMLStreamException
		 */
		public void startResult(XMLEvent startEvent) throws XMLStreamException {
			this.curResultPortion= new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			resultWriter = outputFactory.createXMLEventWriter(curResultPortion, "UTF-8");
			// Setting lastEvent makes the next nextEvent call write the EVENTHISTORY start element
			// first, because it was already returned before collection began.
			lastEvent = startEvent;
		}

		public void stopCollect(boolean addLast) throws XMLStreamException {
			if(resultWriter==null){
				return;
			}
			// The end EVENTHISTORY event has been returned but not yet written because of the
			// one-event lag, so it is added here.
			if(addLast && lastEvent!=null){
				resultWriter.add(lastEvent);
			}
			resultWriter.flush();
			resultWriter = null;
			// Clearing lastEvent keeps the end element from being written a second time.
			lastEvent = null;
		}

		/* (non-Javadoc)
		 * @see javax.xml.stream.XMLEventReader#close()
		 */
		@Override
		public void close() throws XMLStreamException {
			target.close();
		}

		/* (non-Javadoc)
		 * @see javax.xml.stream.XMLEventReader#getElementText()
		 */
		@Override
		public String getElementText() throws XMLStreamException {
			return target.getElementText();
		}


		/* (non-Javadoc)
		 * @see javax.xml.stream.XMLEventReader#getProperty(java.lang.String)
		 */
		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			return target.getProperty(name);
		}

		/* (non-Javadoc)
		 * @see javax.xml.stream.XMLEventReader#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return target.hasNext();
		}

		/* (non-Javadoc)
		 * @see javax.xml.stream.XMLEventReader#nextEvent()
		 */
		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// Write the previous event BEFORE reading the next event.
			if(lastEvent != null){
				if(this.resultWriter!=null){
					resultWriter.add(lastEvent);
				}
			}
			// The reader runs one event behind: each event is written to the result writer only on
			// the following call. This lets stopCollect decide whether the last event belongs to
			// the record. Only nextEvent records events; next, peek, nextTag and getElementText
			// bypass the result writer.
			lastEvent = target.nextEvent();
			return lastEvent;
		}

		/* (non-Javadoc)
		 * @see javax.xml.stream.XMLEventReader#nextTag()
		 */
		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			return target.nextTag();
		}

		/* (non-Javadoc)
		 * @see javax.xml.stream.XMLEventReader#peek()
		 */
		@Override
		public XMLEvent peek() throws XMLStreamException {
			return target.peek();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public Object next() {
			return target.next();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			target.remove();
		}
	}

}
