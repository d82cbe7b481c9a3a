/*
 * Turns a streamed export document into one small standalone document per MeterData record, handed
 * out one at a time through getNextStream. Callers set the input stream, the processor and
 * optionally a start position, then call getNextStream until it returns null. The first call
 * builds the event reader, reads the root's attributes and skips records already handled. Each
 * loadNextPortion call writes a fresh output document holding the root's attributes, an Origin
 * element and one record. Meanwhile the inner tracking reader copies that record's raw events
 * aside, so a failure can be saved with the input that caused it.
 */
package com.norritec.d7.osb.ssnxml;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Splits a SSNXML file into small fragments, one per MeterData element.
 * 
 * The format for the correct XML input is 
 * <SSNExportDocument xmlns="http://xmlns.oracle.com/SSNXML">
 *		<MeterData>
 *			...
 *		</MeterData>
 * 		...
 * </SSNExportDocument>
 * 
 * The output fragment will be 
 * <SSNExportDocument xmlns="http://xmlns.oracle.com/SSNXML">
 * 		<Origin>filename.xml</Origin>
 * 		<ServProvExtRefId>may not have a value</ServProvExtRefId>
 * 		<MeterData>
 * 			...
 * 		</MeterData>
 * </SSNExportDocument>
 */
public class FileParserSSNXML implements FileParser {
	/**
	 * Supplies the origin and the input position used in error reports, and receives invalid rows;
	 * it must be set through setProcessor before the first getNextStream.
	 */
	protected FileProcessor fileProcessor = null;
	protected String origin = "";
	/**
	 * Number of MeterData records to skip before the first emitted one; it is read only when the
	 * reader is first built, so changing it later has no effect.
	 */
	protected long startPosition = 0;	
	/**
	 * Set once the document's end is read or parsing fails on malformed input; getNextStream then
	 * returns null without reading further.
	 */
	protected boolean eof = false;
	protected InputStream input;
	/**
	 * Finished output document of the last call, or null when that call produced none, which
	 * getNextStream turns into a null stream.
	 */
	protected ByteArrayOutputStream lastPortion = null;

	protected int		batchSize = 1;
	
	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/SSNXML";
	protected static final String OUTPUT_PREFIX = "";		
	private static final String OUTPUT_ELM_ROOT = "SSNExportDocument";
	private static final String OUTPUT_ELM_ORIGIN = "Origin";
	private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
	private static final String INPUT_ELM_SSNEXPORTDOCUMENT = "SSNExportDocument";	
	private static final String INPUT_ELM_METERDATA = "MeterData";
	private static final String INPUT_ELM_REGISTERDATA = "RegisterData";
	private static final String INPUT_ELM_INTERVALREADDATA = "IntervalReadData";
	private static final String INPUT_ELM_EVENTDATA = "EventData";

	/**
	 * Counts MeterData records skipped or emitted so far; with a start position of 3 it is 3 after
	 * skipping and 4 after the next record is emitted.
	 */
	private int			curPosition = 0;
	private int			recordCountUsage = 0;
	private int			recordCountEvents = 0;
	/**
	 * Only emitted records count here, unlike the usage and event counters, which also grow while
	 * skipTo passes records.
	 */
	private int			recordCountMeterData = 0;
	/**
	 * Root attributes of the input, set by collectHeaderInfo and copied onto every output root;
	 * collectHeaderInfo throws if no root was found to set them.
	 */
	private Set<Map.Entry<String, String>> exportAttributes = null;

	
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	protected ByteArrayOutputStream outputStream = null;
 	
	private static final int OUTPUT_MIN_SIZE = 1024;
	protected XmlEventTrackingReader inputReader = null;
	protected static final String ERROR_INVALID_RECORD = "Invalid input record";
	

	/**
	 * Reads input events until one MeterData record has been copied into a new output document, or
	 * until the document ends, in which case lastPortion stays null.
	 */
	protected void loadNextPortion() throws IOException {
		
		if (lastPortion != null) {
			this.lastPortion.close();
			this.lastPortion = null;
		}

		// Taken before any event is read in this call, so an error report uses the position as it
		// stood when the call began.
		long curInputPosition = fileProcessor.getCurrentInputPosition();
		
		try {
			XMLEventWriter outputWriter = createOutputWriter();
			
			if (this.inputReader == null) {
				initInputReader();
			}
			// The header scan or the skip may have read to the end of the document
			if (!this.inputReader.hasNext()) {
				this.eof = true;
				return;
			}
			boolean populateOutput = false;
			
			XMLEvent event = this.inputReader.nextEvent();
			
			this.eof = event.isEndDocument();
			while (!event.isEndDocument()) {

				switch (event.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					String elmName = event.asStartElement().getName().getLocalPart();
					
					// Each start element is rebuilt in the output namespace with its local name
					// and attributes, so the fragment uses one namespace whatever the input
					// declared.
					StartElement newEvent = this.eventFactory.createStartElement(OUTPUT_PREFIX, 
							OUTPUT_NAMESPACE, elmName, 
					        event.asStartElement().getAttributes(), 
					        null);
					
					// The header must be written before the MeterData element, because attribute
					// events are accepted only right after the open root start tag, before any
					// child.
					if (INPUT_ELM_METERDATA.equals(elmName)) {
						//start hard capture from here.
						this.inputReader.startResult(event);
						addExportHeader(outputWriter);
						populateOutput = true;
					}
					// Elements outside MeterData, such as other children of the root, are left out
					if (populateOutput) {
						outputWriter.add(newEvent);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (populateOutput) {
						elmName = event.asEndElement().getName().getLocalPart();
						// The record's end tag completes the fragment, and returning here means
						// one call yields at most one record; the next call resumes with the
						// following event.
						if (INPUT_ELM_METERDATA.equals(elmName)) {
							//bursting and recombining ...
							outputWriter.add(event);

							outputWriter.flush();
							//stopCollect writes the closing MeterData event into the captured input portion.
							this.inputReader.stopCollect(true);
							completeOutput(outputWriter);
							
							lastPortion = this.outputStream;
							
							curPosition ++;
							recordCountMeterData ++;
							return;
						} else if (INPUT_ELM_REGISTERDATA.equals(elmName)
								|| INPUT_ELM_INTERVALREADDATA.equals(elmName)) {
							// Nested readings are counted here only while a record is being
							// copied; readings in skipped records are counted in skipTo.
							recordCountUsage ++;
						} else if (INPUT_ELM_EVENTDATA.equals(elmName)) {
							recordCountEvents ++;
						}
					}
					break;
				}
				//start elements were already written with the output namespace
				if (populateOutput && event.getEventType() != XMLStreamConstants.START_ELEMENT) {
					outputWriter.add(event);
				}

				event = this.inputReader.nextEvent();
				this.eof = event.isEndDocument();
			}
		} catch (XMLStreamException | ParseExceptionSSN ex) {
			//malformed or rejected input: report it and stop parsing
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
			eof = true;
		} catch (Exception ex) {
			// Other failures are reported the same way but leave eof unchanged, so the next
			// getNextStream continues reading from where this call stopped.
			fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());
		}
	}

	/**
	 * Closes the root opened by createOutputWriter and ends the document, after which outputStream
	 * holds a complete fragment.
	 */
	private void completeOutput(XMLEventWriter outputWriter) throws XMLStreamException {
		//complete root
		outputWriter.flush();
		
		outputWriter.add(this.eventFactory.createEndElement("", 
        		OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		outputWriter.add(this.eventFactory.createEndDocument());
		outputWriter.flush();
	}

	/**
	 * Every call starts a new buffer holding the prolog and an open root with its namespace
	 * declaration; the previous buffer stays reachable only through lastPortion.
	 */
	protected  XMLEventWriter createOutputWriter() throws XMLStreamException {
		//create event writer
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter writer = outputFactory.createXMLEventWriter(outputStream);
		
		//create root
		writer.add(this.eventFactory.createStartDocument());
		writer.add(this.eventFactory.createStartElement("",
		        OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		
		//add namespace to root
		writer.add(this.eventFactory.createNamespace(OUTPUT_NAMESPACE));
		// Binds the writer's default namespace to match the declaration just written, so later
		// elements in that namespace need no declaration of their own.
		writer.setDefaultNamespace(OUTPUT_NAMESPACE);
		
		return writer;
	}
	
	/**
	 * Adds the input root's attributes to the open output root, then Origin with the processor's
	 * origin and, only for a FileProcessor2, ServProvExtRefId with its value.
	 */
	protected void addExportHeader(XMLEventWriter writer) throws XMLStreamException {
		//add account specific export header
        if (exportAttributes == null) {
        	return;
        }
        
        Iterator<Map.Entry<String, String>> attributes = exportAttributes.iterator();
        
        Map.Entry<String, String> attribute;
        // A root that only declares its namespace has no attributes to copy.
        while (attributes.hasNext()) {
        	attribute = attributes.next(); 
        	writer.add(eventFactory.createAttribute(attribute.getKey(), attribute.getValue()));
        }
       
        writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX,
				OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
        writer.add(this.eventFactory.createCharacters(origin));
        writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX,
        		OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));

        if (this.fileProcessor instanceof FileProcessor2) {
	        String spExtRefId = ((FileProcessor2)this.fileProcessor).getServiceProviderExternalReferenceId();
	        writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX,
					OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
	        writer.add(this.eventFactory.createCharacters(spExtRefId));
	        writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX,
	        		OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));		
        }
	}
	
	/**
	 * Runs once per parser: it wraps the input in a tracking reader, reads the header up to the
	 * root start tag, then skips startPosition records.
	 */
	protected void initInputReader() throws XMLStreamException,
			FactoryConfigurationError, IOException, ParseExceptionSSN {
		if (this.inputReader == null) {
			
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Keeps external entity references in the input from being resolved while it is read.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			this.inputReader = new XmlEventTrackingReader(
					inputFactory.createXMLEventReader(this.input, "UTF-8"));
			
			//pick out root elm's attributes and customer specific header elements.
			this.inputReader.collectHeaderInfo();
			if (this.startPosition > 0) {
				skipTo(this.startPosition);
			}
		}
		
	}	
	
	/**
	 * Consumes events until skipToPosition MeterData end tags have passed or the document ends; an
	 * early end consumes END_DOCUMENT, so loadNextPortion then finds hasNext false.
	 */
	protected void skipTo(long skipToPosition) throws XMLStreamException {
		if (skipToPosition <= 0) {
			return;
		}
		
		XMLEvent event = this.inputReader.nextEvent();
		while (!event.isEndDocument()) {
			if (event.getEventType() == XMLStreamConstants.END_ELEMENT) {
				String elmName = event.asEndElement().getName().getLocalPart();
				if (INPUT_ELM_METERDATA.equals(elmName)) {
					curPosition ++;
					skipToPosition --;
					if (skipToPosition == 0)
						return;
				} else if (INPUT_ELM_REGISTERDATA.equals(elmName)
						|| INPUT_ELM_INTERVALREADDATA.equals(elmName)) {
					recordCountUsage ++;
				} else if (INPUT_ELM_EVENTDATA.equals(elmName)) {
					recordCountEvents ++;
				}					
			}
			
			event = this.inputReader.nextEvent();
		}
	}
	
	/**
	 * Every emitted fragment is a usage transaction; this parser reports no other type.
	 */
	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.USAGE;
	}

	public int getTransactionCount(FileProcessor.TransactionType type) {
		// For USAGE this is the number of MeterData records emitted, excluding skipped ones; any
		// other type gives 0.
		return type.equals(FileProcessor.TransactionType.USAGE) ? this.recordCountMeterData : 0;
	}
	
	/**
	 * Null until initInputReader has created the reader, as when the input's prolog is malformed.
	 */
	public byte[] getCurrentInputPortion() {
		return this.inputReader != null ? this.inputReader.getCurrentInputPortion() : null;
	}	
	
	/**
	 * Returns a copy of the next fragment's bytes, or null once eof is set or the call produced no
	 * fragment.
	 */
	public InputStream getNextStream() throws IOException {
		InputStream stream = null;
		if (!eof) {
			loadNextPortion();
			if (lastPortion != null)
				stream = new ByteArrayInputStream(lastPortion.toByteArray());
		}

		return stream;
	}
	
	public long getPosition() {
		return curPosition;
	}

	/**
	 * Always -1, since the parser does not count records ahead of reading them.
	 */
	public int getTotalExpected() {
		return -1;
	}

	public void setInputStream(InputStream input) {
		this.input = input;
	}
	

	public void setProcessor(FileProcessor processor) {
		this.fileProcessor = processor;
		// The origin is read once here, so every fragment carries the same value.
		this.origin = this.fileProcessor.getOrigin();		
	}

	public void setStartPosition(long position) {
		this.startPosition = position;		
	}
	
	/**
	 * Wraps the event reader so that between startResult and stopCollect each event returned by
	 * nextEvent is also written to curResultPortion, while headerPortion keeps the serialized
	 * header; together they let a failing record be reported as a small document.
	 */
	public class XmlEventTrackingReader implements XMLEventReader {
		/**
		 * Appended after the header and partial record so a reported portion is closed like a
		 * whole document.
		 */
		private static final String CUR_PORT_END = "</" + INPUT_ELM_SSNEXPORTDOCUMENT + ">";
		
		protected String batchId = null;
		protected String batchIdentity = null;
		
		protected ByteArrayOutputStream curResultPortion = null;
		protected XMLEventWriter resultWriter = null;
		protected String headerPortion = "";
		
		private XMLEventReader target = null;
		/**
		 * Last event returned by nextEvent; it is copied to the capture only when the next one is
		 * fetched, so the capture lags one event behind the caller.
		 */
		private XMLEvent lastEvent = null;
		
		public XmlEventTrackingReader(XMLEventReader target) throws XMLStreamException {
			this.target= target;
		}
		
		/**
		 * Writes the prolog and the events up to the root start tag into headerPortion, and keeps
		 * the root's attributes, which may be none. Throws ParseExceptionSSN if no root is found.
		 * StAX reports namespace declarations separately, so they don't count as attributes.
		 */
		protected void collectHeaderInfo() throws ParseExceptionSSN, XMLStreamException, IOException {
			ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(256);
			XMLEventWriter headerWriter = outputFactory.createXMLEventWriter(headerOutputStream);
			
			XMLEvent event = target.nextEvent();
			while (!event.isEndDocument()) {
				headerWriter.add(event);
				
				if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
					String elName = event.asStartElement().getName().getLocalPart();
					if (INPUT_ELM_SSNEXPORTDOCUMENT.equals(elName)) {
						Hashtable<String, String> exportAttributes = new Hashtable<String, String>();
						
						Iterator<Attribute> attributes = event.asStartElement().getAttributes();
						Attribute attr;
						while (attributes.hasNext()) {
							attr = attributes.next();
							exportAttributes.put(attr.getName().getLocalPart(), attr.getValue());
						}
						
						FileParserSSNXML.this.exportAttributes = exportAttributes.entrySet(); 
						break;
					}
				}
				
				event = target.nextEvent();
				FileParserSSNXML.this.eof = event.isEndDocument();
			}
			
			// An empty text event after the root start tag makes the writer finish that tag, so
			// headerPortion ends with a complete opening tag that CUR_PORT_END can close.
			headerWriter.add(FileParserSSNXML.this.eventFactory.createCharacters(""));
			headerWriter.flush();
			
			headerPortion = headerOutputStream.toString();
			headerWriter.close();
			headerOutputStream.close();
			
            if (FileParserSSNXML.this.exportAttributes == null)
               throw new ParseExceptionSSN(ERROR_INVALID_RECORD);
		}			
		
		/**
		 * For a failure halfway through a record this gives the header up to the root start tag,
		 * the record's captured events, then the closing root tag; outside a record, only the
		 * header and closing tag.
		 */
		public byte[] getCurrentInputPortion() {
			StringBuilder sb = new StringBuilder(headerPortion);
			
			// Only a record still being read; once stopCollect has ended it, it has been handed on.
			if (resultWriter != null)
				sb.append(curResultPortion.toString());
			
			sb.append(CUR_PORT_END);
			return sb.toString().getBytes();
		}
		
		/**
		 * Setting lastEvent to the MeterData start makes the next nextEvent call write it first,
		 * so the capture begins with the record's own start tag.
		 */
		public void startResult(XMLEvent startEvent) throws XMLStreamException {
			this.curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			this.resultWriter = outputFactory.createXMLEventWriter(curResultPortion);
			
			this.lastEvent = startEvent;
		}
		
		/**
		 * With addLast, the held-back final event, the record's end tag, is written before capture
		 * ends; clearing resultWriter stops later events from being copied.
		 */
		public void stopCollect(boolean addLast) throws XMLStreamException {
			if (resultWriter == null) {
				return;
			}
					
			if (addLast && this.lastEvent != null)
				resultWriter.add(lastEvent);
			
			this.resultWriter.flush();
			this.resultWriter = null;
			this.lastEvent = null;			
		}	
		
		/*************************************************************************
		 * Delegated methods
		 *************************************************************************/
		public void close() throws XMLStreamException {
			target.close();
		}

		public String getElementText() throws XMLStreamException {
			return target.getElementText();
		}

		public Object getProperty(String name) throws IllegalArgumentException {
			return target.getProperty(name);
		}

		public boolean hasNext() {
			return target.hasNext();
		}

		/**
		 * Writes the previous event, not the one being returned, so an event is captured only
		 * after the caller has moved past it.
		 */
		public XMLEvent nextEvent() throws XMLStreamException {
			if (this.lastEvent != null && this.resultWriter != null)
				this.resultWriter.add(lastEvent);
			
			this.lastEvent = target.nextEvent();
			return this.lastEvent;
		}

		/**
		 * Unlike nextEvent, this and the methods below read straight from the wrapped reader, so
		 * events they consume are neither captured nor kept as lastEvent.
		 */
		public XMLEvent nextTag() throws XMLStreamException {
			return target.nextTag();
		}

		public XMLEvent peek() throws XMLStreamException {
			return target.peek();
		}

		public Object next() {
			return target.next();
		}

		public void remove() {
			target.remove();
		}
	}
}
