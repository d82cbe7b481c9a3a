/*
 * Splits an XML stream of meter exception records into one small XML document per record and hands
 * each out as a byte stream. getNextStream calls loadNextPortion. On first use, that method builds
 * an XmlEventTrackingReader, copies the input header up to the collection start element and skips
 * startPosition records. It then reads events until one MeterException element has been translated
 * into the output namespace, inside a fresh root holding the origin and, for a FileProcessor2, the
 * service provider reference. Namespaces declared above the records are gathered in
 * definedNameSpaces and redeclared on every record, and a record that fails to parse goes to
 * saveInvalidRow as a standalone document rebuilt by the tracking reader.
 */
package com.norritec.d8.osb.exception;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class FileParserException implements FileParser {

	/**
	 * Set by setProcessor; loadNextPortion calls it outside its try block, so it must be set
	 * before the first getNextStream.
	 */
	protected FileProcessor fileProcessor = null;
	/**
	 * Copied from the processor in setProcessor and written as the Origin text of every output
	 * document.
	 */
	protected String origin = "";
	/**
	 * Number of records to skip, read only when the input reader is first built; changing it later
	 * has no effect.
	 */
	protected long startPosition = 0;
	/**
	 * Set when the input ends or an XML read error occurs; from then on getNextStream returns null
	 * without reading.
	 */
	protected boolean eof = false;
	protected InputStream input;
	
	/**
	 * Output of the last completed record; null when the latest load completed none, which makes
	 * getNextStream return null.
	 */
	protected ByteArrayOutputStream lastPortion = null;
	
	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/itronExceptions";
	protected static final String OUTPUT_PREFIX = "";
	private static final String OUTPUT_ELM_ROOT = "ITRONExceptionsDocument";
	private static final String OUTPUT_ELM_ORIGIN = "Origin";
	private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
	private static final String INPUT_ELM_MeterExceptionCollection = "MeterExceptionCollection";
	private static final String INPUT_ELM_MeterException = "MeterException";
	/**
	 * Records skipped by skipTo plus records emitted; reported by getPosition and
	 * getTransactionCount.
	 */
	private int recordCount = 0;
	
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();

	/**
	 * Replaced by each createOutputWriter call; it becomes lastPortion only when a record
	 * completes.
	 */
	protected ByteArrayOutputStream outputStream = null;
	
	private static final int OUTPUT_MIN_SIZE = 256;

	protected XmlEventTrackingReader inputReader = null;
	/**
	 * Non-default namespaces declared on start elements outside records, keyed by prefix, so a
	 * later declaration of the same prefix replaces the earlier one.
	 */
	protected Hashtable<String, Namespace> definedNameSpaces = new Hashtable<String, Namespace>();
	
	
	/**
	 * Produces at most one record per call: a new output document is started every time and is
	 * kept only when a MeterException end tag is reached. An XMLStreamException stops all further
	 * reading, while other exceptions are reported but leave eof unchanged.
	 */
	protected void loadNextPortion() throws IOException {
		// Close last portion of output stream (if there was any)
		if (lastPortion != null) {
			lastPortion.close();
			lastPortion = null;
		}
		
		// Taken before any event is read, so saveInvalidRow is told where this call started.
		long curInputPosition = fileProcessor.getCurrentInputPosition();
		
		try {
	        XMLEventWriter outputWriter = createOutputWriter();
				
			if (inputReader == null) {
		        initInputReader();
			}
			
			String elName;
			XMLEvent event;
			boolean populateOutput = false;

			// The header scan or the skip may have read to the end of the document
			if (!inputReader.hasNext()) {
				eof = true;
				return;
			}
			event = inputReader.nextEvent();
			
			while(!event.isEndDocument()) {

				// break processEvent leaves the switch and skips the translation below, but the
				// loop still moves on to the next event.
				processEvent: {
				switch(event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					if (!populateOutput && INPUT_ELM_MeterException.equals(event.asStartElement().getName().getLocalPart())) {
						// Starts the raw copy of the record; the start event itself is written to
						// it by the next nextEvent call.
						inputReader.startResult(event);

						// We got the top level event for a meter exception record - flush and start populating output
						StartElement meterExceptionElement = eventFactory.createStartElement("", OUTPUT_NAMESPACE, INPUT_ELM_MeterException);
						outputWriter.add(meterExceptionElement);
				        				        
				        // Redeclares namespaces from the header and the elements around the
				        // records, so prefixes used inside the copied record stay bound in the
				        // standalone output.
				        Iterator<Namespace> it = definedNameSpaces.values().iterator();
				        while (it.hasNext()) {
				        	Namespace ns = it.next();
				        	outputWriter.add(ns);
				        }
				        
						Iterator namespaces = event.asStartElement().getNamespaces();
						while (namespaces.hasNext()) {
						   Namespace ns = (Namespace) namespaces.next();
						   // The default namespace is skipped because the output keeps its own
						   // default namespace for every element.
						   if (!ns.isDefaultNamespaceDeclaration()) {
							   outputWriter.add(ns);
						   }
						}

				        // Attributes keep their original names and prefixes, unlike element names,
				        // which move into the output namespace.
				        Iterator attributes = event.asStartElement().getAttributes();
				        while (attributes.hasNext()) {
				        	Attribute attr = (Attribute) attributes.next();
				        	outputWriter.add(attr);
				        }
				        
						populateOutput = true;
						
						// The start element is already written, so skip the translation below
						break processEvent;
					} 
					break;					
				case XMLEvent.END_ELEMENT:
					if (populateOutput && INPUT_ELM_MeterException.equals(event.asEndElement().getName().getLocalPart())) 
					{
						// We got to the trailing event for a MeterException
						outputWriter.add(eventFactory.createEndElement("", OUTPUT_NAMESPACE, INPUT_ELM_MeterException));
						// Adds the end event to the raw copy and ends collection, so
						// getCurrentInputPortion no longer includes this record.
						inputReader.stopCollect(true);
						completeOutput(outputWriter);
						lastPortion = outputStream;
						// Counted only after the document is complete, so a failed record does not
						// raise recordCount.
						recordCount++;
						return;
					}
					break;
				}
				
				if (populateOutput) {
					// Translate each event to the output we're populating
					if (event.getEventType() == XMLEvent.START_ELEMENT) {
						elName = event.asStartElement().getName().getLocalPart();
						outputWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, elName));
						
						Iterator namespaces = event.asStartElement().getNamespaces();
						while (namespaces.hasNext()) {
						   Namespace ns = (Namespace) namespaces.next();
						   if (!ns.isDefaultNamespaceDeclaration()) {
							   outputWriter.add(ns);
						   }
						}
						
				        Iterator attributes = event.asStartElement().getAttributes();
				        while (attributes.hasNext()) {
				        	Attribute attr = (Attribute) attributes.next();
				        	outputWriter.add(attr);
				        }
						
					} else if (event.getEventType() == XMLEvent.END_ELEMENT) {
						elName = event.asEndElement().getName().getLocalPart();
						outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, elName));
					} else {
						// Text, comments and other events pass through unchanged.
						outputWriter.add(event);				
					}
				} else if (event.getEventType() == XMLEvent.START_ELEMENT) {
					// Outside a record, namespaces are gathered for the next record's
					// redeclaration.
					collectDefinedNamespaces(event.asStartElement());
				}
				}

				event = inputReader.nextEvent();
				// Reaching the end here ends the loop with lastPortion still null, so this
				// getNextStream returns null and later calls read nothing.
				eof = event.isEndDocument();
			} // End process events from input
						
		} catch (XMLStreamException ex) {
			// The portion is null if the reader could not be built.
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
			eof = true;						
		} catch (Exception ex) {
			// eof is left as it was, so the next getNextStream resumes reading after the failing
			// event.
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
		}
	}

	/**
	 * Also called by the tracking reader while it reads the header.
	 */
	private void collectDefinedNamespaces(StartElement element) {
		Iterator namespaces = element.getNamespaces();
		while (namespaces.hasNext()) {
		   Namespace ns = (Namespace) namespaces.next();
		   if (!ns.isDefaultNamespaceDeclaration()) {
			   definedNameSpaces.put(ns.getPrefix(), ns);
		   }
		}
		
	}

	/**
	 * Closes the root opened by createOutputWriter; the record element must already be closed.
	 */
	private void completeOutput(XMLEventWriter outputWriter) throws XMLStreamException {
		outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		outputWriter.add(eventFactory.createEndDocument());
		outputWriter.flush();
	}

	/**
	 * Opens a new output document and leaves its root open for one record. setDefaultNamespace
	 * lets every later element written with the empty prefix in the output namespace appear
	 * without its own declaration.
	 */
	protected XMLEventWriter createOutputWriter() throws XMLStreamException {
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter retVal = outputFactory.createXMLEventWriter(outputStream);
		
		retVal.add(eventFactory.createStartDocument());	
		retVal.add(eventFactory.createStartElement("", OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		retVal.add(eventFactory.createNamespace(OUTPUT_NAMESPACE));
		retVal.setDefaultNamespace(OUTPUT_NAMESPACE);
		retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		retVal.add(eventFactory.createCharacters(origin));
		retVal.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		
		// Only a FileProcessor2 supplies a service provider reference; with any other processor
		// the element is left out.
		if (fileProcessor instanceof FileProcessor2) {
			String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
			retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
			retVal.add(eventFactory.createCharacters(spExtRefId));
			retVal.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
		}

		return retVal;
	}

	/**
	 * Built once; the header scan consumes the input up to and including the collection start
	 * element, so record reading starts after it.
	 */
	protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException {
		if (inputReader != null) {
			return;
		}
		
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// Do not resolve external entities from the input document
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// The input is read as UTF-8.
		inputReader = new XmlEventTrackingReader(inputFactory.createXMLEventReader(input, "UTF-8"));
		inputReader.collectHeaderInfo();
		
		if (startPosition > 0)
			skipTo(startPosition);
	}

	/**
	 * Consumes events until skipToPosition MeterException end tags have been seen, counting each
	 * in recordCount. With 3, it stops after the third record's end tag, and the next load returns
	 * the fourth. If the document ends first, the reader is left at the end and the next load sets
	 * eof.
	 */
	protected void skipTo(long skipToPosition) throws XMLStreamException {
		if (skipToPosition <= 0)
			return;
		
		String elName;
		XMLEvent event;
		
		event = inputReader.nextEvent();		
		while(!event.isEndDocument())
		{
			if (event.getEventType() == XMLEvent.END_ELEMENT)
			{
				elName = event.asEndElement().getName().getLocalPart();
				if (INPUT_ELM_MeterException.equals(elName))
				{
					recordCount++;
					skipToPosition--;
					if (skipToPosition == 0)
						return;
				}
				
			}

			event = inputReader.nextEvent();
		}
	}

	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.EVENT;
	}

	/**
	 * Only EVENT is counted; other types give 0.
	 */
	public int getTransactionCount(FileProcessor.TransactionType type) {
		return type.equals(FileProcessor.TransactionType.EVENT) ? recordCount : 0;
	}

	public byte[] getCurrentInputPortion() {
		// No reader yet when the input's prolog is malformed
		return inputReader != null ? inputReader.getCurrentInputPortion() : null;
	}

	/**
	 * Returns null once eof is set, and also for any load that completes no record, including one
	 * that failed.
	 */
	public InputStream getNextStream() throws IOException {
		InputStream retVal = null;
		if (!eof) {
			loadNextPortion();
			if (lastPortion != null)
				retVal = new ByteArrayInputStream(lastPortion.toByteArray());
		}
		return retVal;
	}

	/**
	 * Counts records, not bytes: both skipped and emitted ones.
	 */
	public long getPosition() {
		return recordCount;
	}

	public int getTotalExpected() {
		// We don't know how many records are in the file without going through it.
		return -1;
	}

	public void setInputStream(InputStream input) {
		this.input = input;
	}

	/**
	 * The origin is read here, so the processor must be set before the first output document is
	 * written.
	 */
	public void setProcessor(FileProcessor processor) {
		fileProcessor = processor;
		origin = fileProcessor.getOrigin();
	}

	public void setStartPosition(long position) {
		startPosition = position;
	}

	/**
	 * Delegates to the wrapped reader. Between startResult and stopCollect, it also writes each
	 * event the caller reads to a raw copy used to rebuild a failing record. It uses the outer
	 * parser's factories, eof flag and namespace collection.
	 */
	public class XmlEventTrackingReader  implements XMLEventReader {
		
	    /**
	     * Three end tags appended after the header and record text; the innermost closes the
	     * collection element at which collectHeaderInfo stopped.
	     */
	    private static final String CUR_PORT_END = "</MeterExceptionCollection></input></ExceptionsArrived>";
	    protected ByteArrayOutputStream curResultPortion = null;
		protected XMLEventWriter resultWriter = null;
		protected String headerPortion = "";
		
		private XMLEventReader target = null;
		/**
		 * Event returned by the last nextEvent, or the start event given to startResult; written
		 * to the raw copy one step late.
		 */
		private XMLEvent lastEvent = null;
		
		public XmlEventTrackingReader(XMLEventReader target) throws XMLStreamException {
			this.target = target;
		}
		
		/**
		 * Reads straight from the wrapped reader, so header events never enter the raw record
		 * copy.
		 */
		protected void collectHeaderInfo() throws XMLStreamException, IOException {
			ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			XMLEventWriter headerWriter = outputFactory.createXMLEventWriter(headerOutputStream, "UTF-8");
			
			XMLEvent event = target.nextEvent();
			
			while(!event.isEndDocument())
			{
				headerWriter.add(event);
				if (event.getEventType() == XMLEvent.START_ELEMENT)
				{
					collectDefinedNamespaces(event.asStartElement());
					String elName = event.asStartElement().getName().getLocalPart();
					if (INPUT_ELM_MeterExceptionCollection.equals(elName))
					{
						break;
					}
				}

				event = target.nextEvent();
				// eof is set if the document ends before a collection element appears.
				eof = event.isEndDocument();								

			}
			
			// An empty text event makes the writer finish the pending start tag, so the header
			// text ends with a complete collection start tag.
			headerWriter.add(eventFactory.createCharacters(""));
			headerWriter.flush();
			headerPortion = headerOutputStream.toString(StandardCharsets.UTF_8);
			headerWriter.close();
			headerOutputStream.close();
		}

		/**
		 * Builds a standalone input document from the header, the raw copy of the current record
		 * and fixed closing tags, for saveInvalidRow. If no record is being read, only the header
		 * and the closing tags are returned. The text is UTF-8, as the writers produce it.
		 */
		public byte[] getCurrentInputPortion() {
			StringBuilder sb = new StringBuilder(headerPortion);
			// A record that stopCollect finished has been handed on already
			if (resultWriter != null)
				sb.append(curResultPortion.toString(StandardCharsets.UTF_8));
			sb.append(CUR_PORT_END);

			return sb.toString().getBytes(StandardCharsets.UTF_8);
		}
		
		/**
		 * Each record gets a fresh buffer, so the raw copy never holds an earlier record.
		 */
		public void startResult(XMLEvent startEvent) throws XMLStreamException {
			curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			resultWriter = outputFactory.createXMLEventWriter(curResultPortion, "UTF-8");
			lastEvent = startEvent;
		}

		public void stopCollect(boolean addLast) throws XMLStreamException {
			if (resultWriter == null)
				return;
			
			// For a completed record the event handed out last is its end tag, which nextEvent has
			// not yet written.
			if (addLast && lastEvent != null) {
				resultWriter.add(lastEvent);
			}
			
			resultWriter.flush();
			resultWriter = null;
			lastEvent = null;
		}

		/** {@inheritDoc} */
		@Override
		public void close() throws XMLStreamException {
			target.close();
		}

		/** {@inheritDoc} */
		@Override
		public String getElementText() throws XMLStreamException {
			return target.getElementText();
		}

		/** {@inheritDoc} */
		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			return target.getProperty(name);
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasNext() {
			return target.hasNext();
		}

		/** {@inheritDoc} */
		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// The raw copy runs one event behind: the event handed out last time is written only
			// when the next one is requested, so the copy never holds an event the caller has not
			// yet seen.
			// Flushed at once, so the raw copy is complete when a read error follows.
			if (lastEvent != null && resultWriter != null) {
				resultWriter.add(lastEvent);
				resultWriter.flush();
			}
			
			lastEvent = target.nextEvent();
			return lastEvent;
		}

		/** {@inheritDoc} */
		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			// Unlike nextEvent, this bypasses the raw copy and does not update lastEvent; the same
			// holds for peek and next.
			return target.nextTag();
		}

		/** {@inheritDoc} */
		@Override
		public XMLEvent peek() throws XMLStreamException {
			return target.peek();
		}

		/** {@inheritDoc} */
		@Override
		public Object next() {
			return target.next();
		}

		/** {@inheritDoc} */
		@Override
		public void remove() {
			target.remove();
		}
	}



}
