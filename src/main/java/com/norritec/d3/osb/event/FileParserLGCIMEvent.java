/*
 * Splits a streamed CIM event XML file into one small XML document per EndDeviceEvent record, for
 * a file processor that pulls the documents one at a time. Callers set the input stream, processor
 * and start position, then call getNextStream until it returns null. The first call builds the
 * tracking reader, copies the Header element aside and skips records already handled. Each portion
 * writes the header, the origin and the record again under one result namespace, inside
 * DeviceEvents/DeviceEvent. Meanwhile the inner tracking reader keeps a raw copy of the record, so
 * that a failure can be saved together with its source text.
 */
package com.norritec.d3.osb.event;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d3.osb.common.ParseExceptionLG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * 
 * Implementation of the FileParser for Landis+Gyr CIM event XML files
 *
 */
public class FileParserLGCIMEvent implements FileParser {

    /**
     * Supplies the input position and the origin, and receives invalid rows; it must be set
     * through setProcessor before the first getNextStream call, because loadNextPortion asks it
     * for a position before reading anything.
     */
    protected FileProcessor fileProcessor = null;
	protected String origin = "";
	/**
	 * Number of records to skip before the first portion; it is read only once, when the reader is
	 * built.
	 */
	protected long startPosition = 0;
	/**
	 * Set when the end of the document is read or a stream error occurs; getNextStream then
	 * returns null without reading.
	 */
	protected boolean eof = false;
	
	protected InputStream input;	
	/**
	 * Buffer of the last finished portion; it stays null when a call produced no record.
	 */
	protected ByteArrayOutputStream lastPortion = null;
	protected int  batchSize = 1;	
	
	/**
	 * Every output element is written in this namespace with an empty prefix, whatever namespace
	 * the source used.
	 */
	private static final String RESULT_NAMESPACE            = "http://xmlns.oracle.com/LandisGyrCIMEvent";
    protected static final String OUTPUT_PREFIX             = "";
    private static final String OUTPUT_ELM_ROOT             = "DeviceEvents";
    private static final String OUTPUT_ELM_DEVICE_EVENT     = "DeviceEvent";
    private static final String OUTPUT_ELM_ORIGIN           = "Origin";
    private static final String OUTPUT_ELM_SP_EXT_REF_ID    = "ServProvExtRefId";
    private static final String INPUT_ELM_IEC_EVENT_MESSAGE   = "IECEventMessage";
    private static final String INPUT_ELM_HEADER             = "Header";
    private static final String INPUT_ELM_END_DEVICE_EVENTS      = "EndDeviceEvents";
    private static final String INPUT_ELM_END_DEVICE_EVENT      = "EndDeviceEvent";

    
    /**
     * Records consumed so far, skipped ones included; getPosition reports this count.
     */
    private int curPosition = 0;
    private int recordCountEvents = 0;
    private int recordCountMeterData = 0;
    
    protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
    protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
    /**
     * createOutputWriter replaces this for each portion, so the buffer already held by lastPortion
     * is not written into again.
     */
    protected ByteArrayOutputStream outputStream = null;

    /**
     * Initial capacity of the byte buffers, which grow beyond it as needed.
     */
    private static final int OUTPUT_MIN_SIZE = 1024;

    protected XmlEventTrackingReader inputReader = null;
    /**
     * Text of the source Header element; collectHeaderInfo writes it once and addExportHeader
     * parses it again for each portion.
     */
    private String headerPortion = "";
    /**
     * Wrapper tags rebuilt for each record and used only in the invalid-row text; they are reset
     * to empty at the start of each loadNextPortion.
     */
    private String EndDeviceEventsStart = "";
    private String EndDeviceEventsEnd = "";

    protected static final String ERROR_INVALID_RECORD = "Invalid input record";
    
    
    
    /**
     * Reads events until one full EndDeviceEvent record has been copied, leaving the finished
     * document in lastPortion; if the document ends first, lastPortion stays null and eof is set.
     */
    protected void loadNextPortion() throws IOException {  
        if (lastPortion != null) {
            lastPortion.close();
            lastPortion = null;
        }        
        
        String elmName = null;
        String cimNamespace = null;
        String cimNamespacePrefix = null;
        EndDeviceEventsStart = "" ;
        EndDeviceEventsEnd = "";
        // Taken before any event is read, so a saved invalid row carries the position the
        // processor reported when this call began.
        long curInputPosition = fileProcessor.getCurrentInputPosition();
            
         try {            
            // A new output document is started on every call, even when no record follows.
            XMLEventWriter outputWriter = createOutputWriter();
        
            if (inputReader == null)
                initInputReader();
                    
                boolean populateOutput = false;
                XMLEvent event = null;
                // The header scan or the skip may have read to the end of the document
                if (!inputReader.hasNext()) {
                    eof = true;
                    return;
                }
                // Events before the record start are read but not copied, because populateOutput
                // is still false.
                event = inputReader.nextEvent();     
                eof = event.isEndDocument();
                while (!event.isEndDocument()) {
                    // the start event of a record is already written, so it leaves this block early
                    currentEvent: {
                    switch (event.getEventType()) {
                    case XMLEvent.START_ELEMENT:
                    	elmName = event.asStartElement().getName().getLocalPart();
                        if (INPUT_ELM_END_DEVICE_EVENT.equals(elmName)) {
                          // Starts the raw copy used for the error text; the tracking reader
                          // writes this start event itself on the next nextEvent call.
                          inputReader.startResult(event);
                          // Header, Origin and the optional reference id come first inside
                          // DeviceEvent, before the record element.
                          addExportHeader(outputWriter);
                          removeNamespace(outputWriter, event);
                          // The record's own prefix and the URI bound to it decide the wrapper
                          // tags; getNamespaceURI gives null when the prefix has no binding in
                          // scope.
                          cimNamespacePrefix = event.asStartElement().getName().getPrefix();
                          cimNamespace = event.asStartElement().getNamespaceURI(cimNamespacePrefix);
                          
                          // Wrapper tags for the error report keep the source prefix. For prefix m
                          // bound to URI u, the start tag is <m:EndDeviceEvents xmlns:m="u">; without
                          // a prefix it is <EndDeviceEvents xmlns="u">.
                          if (cimNamespace != null) {
                        	// Wrapper tags for the current input portion, keeping the source namespace prefix
                            StringBuilder sbStartTag = new StringBuilder("<");
                            sbStartTag.append(cimNamespacePrefix.isEmpty() ? "" : cimNamespacePrefix + ":");
                            sbStartTag.append(INPUT_ELM_END_DEVICE_EVENTS);
                            sbStartTag.append(" xmlns");
                            sbStartTag.append(cimNamespacePrefix.isEmpty() ? "" : ":" + cimNamespacePrefix);
                            sbStartTag.append("=\"");
                            sbStartTag.append(cimNamespace);
                            sbStartTag.append("\">\n");
                            EndDeviceEventsStart = sbStartTag.toString();
                            
                            StringBuilder sbEndTag = new StringBuilder("</");
                            sbEndTag.append(cimNamespacePrefix.isEmpty() ? "" : cimNamespacePrefix + ":");
                            sbEndTag.append(INPUT_ELM_END_DEVICE_EVENTS);
                            sbEndTag.append(">\n");
                            EndDeviceEventsEnd = sbEndTag.toString();
                          } else {
                        	// Wrapper tags for the current input portion without namespace
                            StringBuilder sbStartTag = new StringBuilder("<");
                            sbStartTag.append(INPUT_ELM_END_DEVICE_EVENTS);
                            sbStartTag.append(">\n");
                            EndDeviceEventsStart = sbStartTag.toString();
                            
                            StringBuilder sbEndTag = new StringBuilder("</");
                            sbEndTag.append(INPUT_ELM_END_DEVICE_EVENTS);
                            sbEndTag.append(">\n");
                            EndDeviceEventsEnd = sbEndTag.toString();
                            
                          }
                          
                          // From here on, every event up to the record end is copied into the
                          // output.
                          populateOutput = true;
                          // Leaves the labelled block so that the start element, already written
                          // above, is not written a second time by the copy step below.
                          break currentEvent;                          
                        }
                        break; 
                    case XMLEvent.END_ELEMENT:
                        // End elements are checked only while a record is open; nested end
                        // elements with other names fall through and are copied.
                        if (populateOutput) {
                        	elmName = event.asEndElement().getName().getLocalPart(); 
                            if (INPUT_ELM_END_DEVICE_EVENT.equals(elmName)) {
                                
                                removeNamespace(outputWriter, event);
                                // The record end tag is flushed into outputStream before the raw
                                // copy is closed and the wrapper elements are ended.
                                outputWriter.flush();
                                
                                // Writes the record end tag to the raw copy and clears
                                // resultWriter, so an invalid-row text built after this holds only
                                // the header.
                                inputReader.stopCollect(true);                                                               
                                completeOutput(outputWriter);
                            
                                // The finished buffer becomes lastPortion; the next
                                // createOutputWriter call assigns a fresh outputStream.
                                lastPortion = outputStream;                                
                                curPosition++;
                                
                                recordCountEvents++;                                                            
                                
                                // Returns with the reader just past the record end, so the next
                                // call resumes at the following event.
                                return;
                            }
                        }
                        break;
                                                    
                    }
                        // Copies every other event inside the record; before the record starts,
                        // nothing is written.
                        if (populateOutput) {
                            removeNamespace(outputWriter, event);
                        }
                    }
                        event = inputReader.nextEvent();
                        eof = event.isEndDocument();
                }
        } catch (XMLStreamException ex) {
            // A stream error ends parsing: with eof set, getNextStream reads no further.
            fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());            
            eof = true;
        } catch (Exception ex) {
            // Other errors save the row but leave eof as it was; lastPortion stays null, so
            // getNextStream returns null for this call.
            fileProcessor.saveInvalidRow(curInputPosition, getCurrentInputPortion(), ex.getMessage());    
        }
    }        
    
   
    
    /**
     * Closes DeviceEvent and then DeviceEvents, the reverse of the order in which
     * createOutputWriter opened them, and ends the document, so each record gives one complete
     * document.
     */
    private void completeOutput(XMLEventWriter outputWriter) throws XMLStreamException {
        outputWriter.flush();
            
        // Added </DeviceEvent>
        outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_DEVICE_EVENT));
       
                
        outputWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_ROOT));
        outputWriter.add(eventFactory.createEndDocument());
            
        outputWriter.flush();
    }

    
    
    
    /**
     * Writes the start document, the DeviceEvents root declaring RESULT_NAMESPACE as its default
     * namespace, and an open DeviceEvent; completeOutput must close both later.
     */
    protected XMLEventWriter createOutputWriter() throws XMLStreamException {
        outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
        XMLEventWriter retVal = outputFactory.createXMLEventWriter(outputStream);
        
        retVal.add(eventFactory.createStartDocument());
        retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_ROOT));
        retVal.add(eventFactory.createNamespace(RESULT_NAMESPACE));
        retVal.setDefaultNamespace(RESULT_NAMESPACE);
      
        // Added <DeviceEvent>
        retVal.add(eventFactory.createStartElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_DEVICE_EVENT));          
    
        return retVal;
    }    
    
   
    
    /**
     * Parses the saved header text again for each portion and copies it through removeNamespace,
     * so its elements lose their source prefix and its attributes keep only their local names.
     */
    protected void addExportHeader(XMLEventWriter writer) throws XMLStreamException {
           if (headerPortion == null) {
               // No header was collected - just do nothing here  
               return;
           }    
           
           XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
           ByteArrayInputStream inputStream = new ByteArrayInputStream(headerPortion.getBytes());
           XMLEventReader eventReader = xmlInputFactory.createXMLEventReader(inputStream);
           
           while (eventReader.hasNext()) {
               XMLEvent event = eventReader.nextEvent();
               // Copy only elements and character data, in RESULT_NAMESPACE like the records
               if (event.isStartElement() || event.isCharacters() || event.isEndElement() ) {
                   removeNamespace(writer, event);
               } 
               
           }           
           
           // Origin is the value the processor gave in setProcessor.
           writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_ORIGIN));
           writer.add(eventFactory.createCharacters(origin));
           writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_ORIGIN));
           
           // The reference id element is added only for processors that also implement
           // FileProcessor2.
           if (fileProcessor instanceof FileProcessor2) {
               String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
               writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
               writer.add(eventFactory.createCharacters(spExtRefId));
               writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, RESULT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
           }
        }
    
    
    
    
    
    // removes source file namespace and local-name namespaces and replaces them with RESULT_NAMESPACE
    protected void removeNamespace(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
        // Writes only start elements, end elements and plain character events; any other event
        // type is dropped. Namespace declarations are not among getAttributes, so they are lost as
        // well. Example: <cim:mRID cim:ref="7">42</cim:mRID> comes out as <mRID ref="7">42</mRID>
        // in RESULT_NAMESPACE.
        switch(event.getEventType()) {
        case XMLEvent.START_ELEMENT:  // starting an element, output local name and attributes only
            writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, RESULT_NAMESPACE, event.asStartElement().getName().getLocalPart()));
            Iterator it = event.asStartElement().getAttributes();
            
            while(it.hasNext()) {
                Attribute attribute = (Attribute) it.next();
                QName name = attribute.getName();
                String attVal = attribute.getValue();
                
                // Each attribute keeps only its local name and value, without any prefix or
                // namespace.
                writer.add(eventFactory.createAttribute(name.getLocalPart(), attVal));
            }
            
            break;
        case XMLEvent.END_ELEMENT:
            writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, RESULT_NAMESPACE, event.asEndElement().getName().getLocalPart()));
            break;
        case XMLEvent.CHARACTERS:
            writer.add(eventFactory.createCharacters(event.asCharacters().getData()));
            break;
        }
    }      

    
    
    
    // create XmlEventTrackingReader for input stream 
    protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException, ParseExceptionLG {
        // The reader is built only once per parser; later calls keep the same reader and its place
        // in the input.
        if (inputReader == null) {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities and DTD support are both turned off on the source parser.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            // The input is parsed as UTF-8 through the tracking wrapper, so that records can later
            // be copied as raw text.
            inputReader = new XmlEventTrackingReader(inputFactory.createXMLEventReader(input, "UTF-8"));
            // The header is read before any skipping, so both the skip and the records start after
            // the Header element.
            inputReader.collectHeaderInfo();
            if (startPosition > 0) {
                skipTo(startPosition);
            }
        }
    }  
    
    
    // utility to skip the given number of records
    protected void skipTo(long skipToPosition) throws XMLStreamException {
        // Counts closing EndDeviceEvent tags. For example, skipToPosition 3 stops just after the
        // third record's end, with curPosition and recordCountEvents both at 3, so the next
        // portion is record 4. No raw copy is made while skipping, because resultWriter is still
        // null.
        if (skipToPosition <= 0)
                return;
        
        // Proceed from record 1 to the specified skipToPosition
            for (XMLEvent event = inputReader.nextEvent(); !event.isEndDocument(); event = inputReader.nextEvent()){
                if (event.getEventType() == XMLEvent.END_ELEMENT){
                 String elmName = event.asEndElement().getName().getLocalPart();
                 if (INPUT_ELM_END_DEVICE_EVENT.equals(elmName)) {
                     recordCountEvents++;
                     curPosition++;
                     if (--skipToPosition == 0)
                            break;
                 }
                }
            
            }         
    }
    
 
    
    /**
     * Get current transaction type in the file to be processed. 
     * @return Transaction Type
     */
    public FileProcessor.TransactionType getCurrentTransactionType() {    	
    	// Every portion from this parser counts as an EVENT transaction.
    	return FileProcessor.TransactionType.EVENT;
    }
    
    /**
     * Get the number of transactions of the given type that are in the file
     * @param type
     * @return number of transactions
     */
    public int getTransactionCount(FileProcessor.TransactionType type) {
    	// Skipped records are included, since skipTo raises the same counter.
    	return (type.equals(FileProcessor.TransactionType.EVENT)) ? recordCountEvents : 0;
    }
    
    /**
     * Get the current portion of input file that is being parsed.
     * @return byte[] current portion of input file
     */
    public byte[] getCurrentInputPortion() { 
    	// No reader yet when the input's prolog is malformed
    	return inputReader != null ? inputReader.getCurrentInputPortion() : null;
    }
    
    /**
     * Return input for next portion of data to be  
     * processed in real processors chain
     */     
    public InputStream getNextStream() throws IOException {
        // Returns null once eof is set or when loadNextPortion produced no record; each stream it
        // returns reads a copy of the portion buffer.
        InputStream retVal = null;
        if (!eof) {
            loadNextPortion();
            if (lastPortion != null) {
                retVal = new ByteArrayInputStream(lastPortion.toByteArray());
                
            }
        }
        
        return retVal;
    }
    
    /**
     * Return number of portion 
     */
    public long getPosition() {
        // Counts records read plus records skipped, not bytes of input.
        return curPosition;
    }        
    
    
    /**
     * Returns total amount of records in the file to be processed. Unknown in the case of xml file
     * since no information about total number of records stored in the file. It is
     * mainly for initialization progress
     * 
     * @return total number of records in the source file. 
     */
    public int getTotalExpected() {
        return -1;
    }        
    
    
    /**
     * Set input stream of the source file to be parsed.
     * @param input InputStream of source file
     */    
    public void setInputStream(InputStream input) {
            this.input = input;
    }        
    
    /**
     * Set the file processor and take the origin from it
     */
    public void setProcessor(FileProcessor processor) {
        fileProcessor = processor;
        // Origin is read only here, so the processor must be set before the first portion is
        // built.
        origin = fileProcessor.getOrigin();            
    }    
    
    /**
     * Set start position. The position value specifies the number of portion of the source 
     * file which the process is going to start from.
     * @param position offset from the beginning of the input file 
     */    
    public void setStartPosition(long position) {
        // Takes effect only if set before the first getNextStream call, because initInputReader
        // reads it once.
        startPosition = position;
    }
    
    /**
     * Wraps the source reader and, between startResult and stopCollect, writes each event it hands
     * out into a side buffer. This keeps the record's raw text, with its source namespaces, for
     * the invalid-row report. As an inner class it uses the outer header text, the wrapper tags
     * and the factories.
     */
    public class XmlEventTrackingReader implements XMLEventReader {
        /**
         * These tags wrap the saved invalid-row text; the Payload part appears only while a record
         * is being collected.
         */
        private static final String CUR_PORT_BEGIN = "<EventMessage>\n";
        private static final String CUR_PORT_END = "</EventMessage>\n";
        private static final String PAYLOAD_BEGIN = "<Payload>\n";
        private static final String PAYLOAD_END = "</Payload>\n";
        
        protected String batchId = null;
        protected String batchIdentity = null;
        
        // output stream for current element to be processed
        protected ByteArrayOutputStream curResultPortion = null;
        protected XMLEventWriter resultWriter = null;
        
        private XMLEventReader target = null;
        /**
         * The event handed out most recently; it is written to the side buffer only when the next
         * event is read, so the copy trails the reader by one event.
         */
        private XMLEvent lastEvent = null;
        public XmlEventTrackingReader(XMLEventReader target) throws XMLStreamException {
            this.target = target;
        }
            
        /**
         * Reads straight from the source rather than through nextEvent, so nothing goes into the
         * record buffer. It copies the Header element from its start tag through its end tag and
         * stops there; if no Header appears, it reads to the end of the document and sets eof.
         */
        protected void collectHeaderInfo() throws ParseExceptionLG, XMLStreamException, IOException {
            ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(256);
            // A repairing writer declares the prefixes the header uses, so the collected text can be
            // parsed again on its own.
            XMLOutputFactory headerFactory = XMLOutputFactory.newInstance();
            headerFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
            XMLEventWriter headerWriter = headerFactory.createXMLEventWriter(headerOutputStream);
            boolean populateHeader = false;
            XMLEvent event = target.nextEvent();
            while (!event.isEndDocument()) {
                if (populateHeader) {
                	// Character data whose first character is a line break is left out, which
                	// drops layout whitespace from the saved header.
                	if (event.getEventType() != XMLEvent.CHARACTERS || event.asCharacters().getData().charAt(0) != '\n') // skip character data starting with a line break                
                	headerWriter.add(event);
                }
                // This check comes after the copy step, so the Header start tag is written once,
                // here, and every later event is written by the step above, up to and including
                // the Header end tag.
                if (!populateHeader && event.getEventType() == XMLEvent.START_ELEMENT) {
                	String elName = event.asStartElement().getName().getLocalPart();
                	if (INPUT_ELM_HEADER.equals(elName)) {
                		populateHeader = true;
                		headerWriter.add(event);
                	}
                }
                if (event.getEventType() == XMLEvent.END_ELEMENT) {
                	String elName = event.asEndElement().getName().getLocalPart();
                	if (INPUT_ELM_HEADER.equals(elName)) {
                		break; //from while
                	}
                }
                event = target.nextEvent();
                eof = event.isEndDocument();
            }
            

            headerWriter.add(eventFactory.createCharacters(""));
            headerWriter.flush();
            // The header text is fixed from here on and reused for every portion and every error
            // report.
            headerPortion = headerOutputStream.toString();
            headerWriter.close();
            headerOutputStream.close();
            if (headerPortion == null)
            	throw new ParseExceptionLG(ERROR_INVALID_RECORD);
       }


        /**
         * Builds the text saved with an invalid row: the header, plus the current record wrapped
         * in the EndDeviceEvents tags built in loadNextPortion. Once stopCollect has finished a
         * record, it has been handed on, and only the header is left.
         */
        public byte[] getCurrentInputPortion() {
            StringBuilder sb = new StringBuilder(CUR_PORT_BEGIN);
            sb.append(headerPortion);
            sb.append('\n');
             if (resultWriter != null) {
                sb.append(PAYLOAD_BEGIN);
                sb.append(EndDeviceEventsStart);
                sb.append(curResultPortion.toString());
                sb.append('\n');
                sb.append(EndDeviceEventsEnd);
                sb.append(PAYLOAD_END);
            }
            
            sb.append(CUR_PORT_END);
            return sb.toString().getBytes();
            
        }
        
        /**
         * Each record gets a new buffer; lastEvent is set to the record start, so the next
         * nextEvent call writes that start tag first.
         */
        public void startResult(XMLEvent startEvent) throws XMLStreamException {
        	curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
            resultWriter = outputFactory.createXMLEventWriter(curResultPortion);
            lastEvent = startEvent;
        }
        
        public void stopCollect(boolean addLast) throws XMLStreamException {
        	if (resultWriter == null) 
                return;
            
            // Writes the event handed out last, which in loadNextPortion is the record end tag;
            // otherwise nextEvent would write it only on the following read.
            if (addLast && lastEvent != null) {
                resultWriter.add(lastEvent);
            }

            
            resultWriter.flush(); 
            // Clearing resultWriter stops further copying and makes getCurrentInputPortion leave
            // out the payload.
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
            // Writes the previous event before fetching the next one. Example for <E><a>1</a></E>:
            // after startResult(<E>), reading <a> writes <E>, reading 1 writes <a>, reading </a>
            // writes 1, and reading </E> writes </a>; stopCollect(true) then writes </E>.
            if (lastEvent != null && resultWriter != null) {
                resultWriter.add(lastEvent);
            }
            lastEvent = target.nextEvent();
            
            return lastEvent;
        }
        

        /**
         * Methods other than nextEvent go straight to the source and write nothing to the record
         * buffer, and next does not update lastEvent.
         */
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
        
        
}
