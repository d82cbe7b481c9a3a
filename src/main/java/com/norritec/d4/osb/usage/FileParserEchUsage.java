/*
 * Splits an XML usage input into one small XML document per RESULT element, handed out one at a
 * time through getNextStream. On first use the input is opened with StAX. The header up to the
 * first RESULTS start tag is copied aside, and the ID and IDENTITY values are taken from it. Any
 * RESULT elements before the start position are then skipped and counted. Each later call copies
 * the next RESULT's events into a fresh MeterReads/MeterRead wrapper carrying the origin, an
 * optional service provider reference and the batch values. setInputStream, setProcessor and
 * setStartPosition must come before the first getNextStream, because the reader and its skip are
 * set up only once.
 */
package com.norritec.d4.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class FileParserEchUsage 
	implements FileParser {
	
	protected FileProcessor fileProcessor = null;
	
	protected String origin = "";
	
	/**
	 * Number of RESULT elements to skip before the first one is emitted; read only once, in
	 * initInputReader, and zero or less skips nothing.
	 */
	protected long startPosition = 0;
	
	/**
	 * Once true, getNextStream returns null without reading; set when the end of the document is
	 * reached or when the stream reader fails.
	 */
	protected boolean eof = false;
	
	protected InputStream input;
	
	/**
	 * Wrapped document of the latest emitted RESULT; cleared at the start of every load, so a call
	 * that finds no RESULT yields no stream instead of repeating the previous one.
	 */
	protected ByteArrayOutputStream lastPortion = null;
	
	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/EchelonUsage";
	protected static final String OUTPUT_PREFIX = "";
	
	private static final String OUTPUT_ELM_ROOT = "MeterReads";
	private static final String OUTPUT_ELM_MR = "MeterRead";
	private static final String OUTPUT_ELM_ORIGIN = "Origin";
	private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
	private static final String OUTPUT_ELM_BATCHID = "BATCHID";
	private static final String OUTPUT_ELM_BATCHIDENTITY = "BATCHIDENTITY";

	private static final String INPUT_ELM_RESULTS = "RESULTS";
	private static final String INPUT_ELM_RESULT = "RESULT";
	private static final String INPUT_ELM_ID = "ID";
	private static final String INPUT_ELM_IDENTITY = "IDENTITY";
	
	/**
	 * Counts skipped RESULT elements as well as emitted ones, so after skipping 3 and emitting 2
	 * it is 5; getPosition reports it.
	 */
	private int recordCount = 0;
	
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance(); 
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	
	/**
	 * Replaced by each createOutputWriter call; the finished one is handed to lastPortion.
	 */
	protected ByteArrayOutputStream outputStream = null;
	private static final int OUTPUT_MIN_SIZE = 256;

	protected XmlEventTrackingReader inputReader = null;  
	

	/**
	 * Reads events until a RESULT start tag, then copies that element's events, itself included,
	 * into a new wrapper until its end tag, closes the wrapper and keeps the bytes in lastPortion.
	 * Events before the RESULT start tag are read but dropped.
	 */
	protected void loadNextPortion() throws IOException {
		if(lastPortion != null) {
			lastPortion.close();
			lastPortion = null;
		}
		// Taken before any reading, so a failing record is reported at the position where the call
		// began.
		long curInputPosition = fileProcessor.getCurrentInputPosition();
		try {
			// A new wrapper prefix is written on every call, even when the call ends up finding no
			// RESULT.
			XMLEventWriter outputWriter = createOutputWriter();
			if(inputReader == null) {
				initInputReader();
			}
			boolean populateOutput = false;
			// The header scan or the skip may have read to the end of the document
			if (!inputReader.hasNext()) {
				eof = true;
				return;
			}
			XMLEvent event = inputReader.nextEvent();
			while (!event.isEndDocument()) {
				switch (event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					// The populateOutput check means only the first RESULT start tag opens the
					// copy; a RESULT start met while copying is treated as content.
					if(!populateOutput 
							&& INPUT_ELM_RESULT.equals(event.asStartElement().getName().getLocalPart())) { //Start of RESULT
						inputReader.startResult(event);
						addBatchInfoToOutput(outputWriter);
						// the start event itself is written below once populateOutput is set
						populateOutput = true;
						break;
					} 
					break;
				case XMLEvent.END_ELEMENT:
					if(populateOutput 
							&& INPUT_ELM_RESULT.equals(event.asEndElement().getName().getLocalPart())) { //End of RESULT
						outputWriter.add(event);
						// Writes the pending end tag into the tracking copy and ends collection,
						// so a later failure no longer reports this finished record.
						inputReader.stopCollect(true);
						completeOutput(outputWriter);
						lastPortion = outputStream;
						
						recordCount++;
						return;
					} 
					break;
				}
				if(populateOutput) {
					outputWriter.add(event);
				}
				
				event = inputReader.nextEvent();
				// Updated after every read, so reaching the end of the document before a closing
				// RESULT stops all later calls.
				eof = event.isEndDocument();
			}
		} catch(XMLStreamException ex) {
			fileProcessor.saveInvalidRow(curInputPosition, this.getCurrentInputPortion(), ex.getMessage());
			// After a stream error the parser cannot go on, so parsing ends here.
			eof = true;
		} catch(Exception ex) {
			// Other failures are reported but leave eof unchanged; lastPortion stays null, so this
			// call yields no stream.
			fileProcessor.saveInvalidRow(curInputPosition, this.getCurrentInputPortion(), ex.getMessage());
		}
		
	}
	
	/**
	 * Add batchId and batchIdentity to output stream
	 */
	private void addBatchInfoToOutput(XMLEventWriter outputWriter) throws XMLStreamException {
		if (this.inputReader.batchId != null) {
			outputWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
			outputWriter.add(eventFactory.createCharacters(this.inputReader.batchId));
			outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
		}
		if (this.inputReader.batchIdentity != null) {
			outputWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
			outputWriter.add(eventFactory.createCharacters(this.inputReader.batchIdentity));
			outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
		}
	}
	
	private void completeOutput(XMLEventWriter outputWriter) throws XMLStreamException {
		// Closes the MeterRead and MeterReads elements opened in createOutputWriter; the flush is
		// needed before the bytes are read from outputStream.
		outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_MR));
		outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		outputWriter.add(eventFactory.createEndDocument());
		outputWriter.flush(); 
	}

	protected XMLEventWriter createOutputWriter() throws XMLStreamException {
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter retVal = outputFactory.createXMLEventWriter(outputStream);
		retVal.add(eventFactory.createStartDocument());
		retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT)); //<MeterReads>
		retVal.add(eventFactory.createNamespace(OUTPUT_NAMESPACE));
		// Binds the empty prefix to the output namespace declared just before, so the wrapper
		// elements are written unprefixed.
		retVal.setDefaultNamespace(OUTPUT_NAMESPACE);
		retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_MR)); //<MeterRead>
		retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN)); //<Origin>
		retVal.add(eventFactory.createCharacters(origin));
		retVal.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		
		// The service provider reference element is added only when the processor also implements
		// FileProcessor2.
		if (fileProcessor instanceof FileProcessor2) {
			String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
			retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
			retVal.add(eventFactory.createCharacters(spExtRefId));
			retVal.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
		}
			
		return retVal;
	}

	protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException {
		if (inputReader == null) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are not resolved, and entity references are not replaced by the
			// input parser.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
			
			inputReader = new XmlEventTrackingReader(
					factory.createXMLEventReader(input, "UTF-8"));
			inputReader.collectHeaderInfo();
			// The skip runs after the header scan, so the skipped RESULT elements never reach the
			// tracking copy.
			if (startPosition > 0) {
				skipTo(startPosition);
			}
		}
		
	}

	/**
	 * Counts RESULT end tags until the given number is reached; with 3, reading stops right after
	 * the third one and recordCount grows by 3. With fewer RESULT elements it reads to the end of
	 * the document.
	 */
	protected void skipTo(long skipToPosition) throws XMLStreamException {
		if (skipToPosition <= 0) {
			return;
		}
		
		XMLEvent event = inputReader.nextEvent();
		while (!event.isEndDocument()) {
			if (event.getEventType() == XMLEvent.END_ELEMENT) {
				String elName = event.asEndElement().getName().getLocalPart();
				if (INPUT_ELM_RESULT.equals(elName)) {
					recordCount++;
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

		return FileProcessor.TransactionType.USAGE;
	}

	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		// Only USAGE records are produced, so every other type counts zero.
		return type.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
	}

	@Override
	public byte[] getCurrentInputPortion() {
		// No reader yet when the input's prolog is malformed
		return inputReader != null ? inputReader.getCurrentInputPortion() : null;
	}

	@Override
	public InputStream getNextStream() throws IOException {
		InputStream retVal = null;
		if(!eof) {
			loadNextPortion();	
			if(lastPortion != null) {
				// Each call returns a separate stream over a copy of the bytes of the wrapper just
				// built.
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
		// The input is read lazily and RESULT elements are never counted ahead, so no total is
		// known.
		return -1;
	}

	@Override
	public void setInputStream(InputStream input) {
		this.input = input;
	}

	@Override
	public void setProcessor(FileProcessor processor) {
		fileProcessor = processor;
		// Origin is read once here and written into every wrapper, so the processor must be set
		// before the first getNextStream.
		origin = fileProcessor.getOrigin();
	}

	@Override
	public void setStartPosition(long position) {
		startPosition = position;
	}

	/**
	 * Wraps the real event reader so that, while a RESULT is open, every event fetched through
	 * nextEvent is also written to a side buffer. It also holds the header text and batch values
	 * gathered before the first RESULTS.
	 */
	public class XmlEventTrackingReader 
		implements XMLEventReader {
		
		/**
		 * Closing tags appended to a saved portion so it ends as a closed document after the
		 * header's open elements.
		 */
		private static final String CUR_PORT_END = "</RESULTS></BATCH></APIPAYLOAD></RETURNS>";

		protected String batchId= null;
		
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
		 * Copies each event up to and including the first RESULTS start tag into a header buffer,
		 * picking up the text of ID and IDENTITY on the way. If no RESULTS exists, it reads to the
		 * end and sets eof.
		 */
		protected void collectHeaderInfo() throws XMLStreamException, IOException {
			// collect the header elements up to the first RESULTS
			ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			XMLEventWriter headerWriter = outputFactory.createXMLEventWriter(headerOutputStream);
			
			XMLEvent event = target.nextEvent();
			while (!event.isEndDocument()) {
				headerWriter.add(event);
				
				if (event.getEventType() == XMLEvent.START_ELEMENT) {
					String elName = event.asStartElement().getName().getLocalPart();
					
					if (INPUT_ELM_ID.equals(elName)) {
						this.batchId = getCharactersOrNull(headerWriter);
					} else if (INPUT_ELM_IDENTITY.equals(elName)) {
						this.batchIdentity = getCharactersOrNull(headerWriter);
					} else if (INPUT_ELM_RESULTS.equals(elName)) {
						break; // We found the first occurrence of 'RESULTS' in the input stream
					}
				} 
				 
				event = target.nextEvent();
				eof = event.isEndDocument();
			}
			
			headerWriter.add(eventFactory.createCharacters(""));  //closes the pending start tag before flushing
			headerWriter.flush();
			// The header is decoded with the platform default charset, and the bytes of a saved
			// portion are encoded the same way.
			this.headerPortion = headerOutputStream.toString();
			headerWriter.close();
			headerOutputStream.close();
		}
		
		/**
		 * Reads the characters up to the end of the current element and returns them,
		 * or null if the element is empty.
		 */
		private String getCharactersOrNull(XMLEventWriter tracer) throws XMLStreamException { //assumes the starting element event is fetched
		    // Joins consecutive character events, since a parser may split text; chunks such as
		    // "12" and "34" give "1234". The events read here are written to the tracer too, so
		    // the header copy stays complete.
		    String retVal = null;
			
			// CHARS (or ENDELE in case it is empty)
			XMLEvent event = target.nextEvent();
			tracer.add(event);
			if (event.isCharacters()) { 
				retVal = event.asCharacters().getData();
				
				// further characters may follow before the end element
				event = target.nextEvent();
				tracer.add(event);
				if (event.isCharacters()) {
					StringBuilder sb = new StringBuilder(retVal);
					sb.append(event.asCharacters().getData());
					
					event = target.nextEvent();
					while (event.isCharacters()) {
						tracer.add(event);
						sb.append(event.asCharacters().getData());
						
						event = target.nextEvent();
					}
					// the end tag that stopped the loop
					tracer.add(event);
					retVal = sb.toString();
				}
			} else if (!event.isEndElement()) {
				// Anything other than text or an end tag directly after ID or IDENTITY, such as a
				// child element, fails the header scan.
				throw new XMLStreamException("Invalid structure. Expected characters.");
			} else {
			    retVal = null;
			}
			
			return retVal;
		}

		/**
		 * Builds header plus the RESULT collected so far plus the closing tags; once collection
		 * has stopped, only the header and closing tags remain.
		 */
		public byte[] getCurrentInputPortion() {
			StringBuilder sb = new StringBuilder(this.headerPortion);
			// Only a RESULT still being read; a finished one has been handed on already
			if (resultWriter != null) {
				sb.append(curResultPortion.toString());
			}
			sb.append(CUR_PORT_END);
			
			return sb.toString().getBytes();
		}

		/**
		 * The start event is held as lastEvent and reaches the buffer on the next nextEvent call.
		 */
		public void startResult(XMLEvent startEvent) throws XMLStreamException {
			curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			resultWriter = outputFactory.createXMLEventWriter(curResultPortion);
			lastEvent = startEvent;
		}

		/**
		 * When addLast is true, the held event, normally the RESULT end tag, is written before the
		 * buffer is flushed and collection ends.
		 */
		public void stopCollect(boolean addLast) throws XMLStreamException {
			if (resultWriter == null) {
				return;
			}
			if (addLast && lastEvent != null) {
				resultWriter.add(lastEvent); // add last event (END 'RESULT') to keep the structure correct
			}
			resultWriter.flush();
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
			// The buffer lags one event behind: each call writes the event returned by the
			// previous call, and stopCollect writes the last one.
			if (lastEvent != null && resultWriter != null) {
				resultWriter.add(lastEvent);
			}
			lastEvent = target.nextEvent();
			return lastEvent;
		}

		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			// nextTag, peek, next and remove pass straight to the wrapped reader and never feed
			// the buffer.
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
}
