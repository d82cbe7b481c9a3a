package com.norritec.d6.osb.event;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d6.osb.common.BufferedReaderEx;
import com.norritec.d6.osb.common.FileParserSensusGeneric;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * <p>
 * Class FileParserSensusEvent
 * 
 *          Parser of Sensus CMEP event files
 * 
 *          A file parser, processes file portions and returns them as
 *          DeviceEvents XML documents
 */
public class FileParserSensusEvent extends FileParserSensusGeneric implements
        FileParser2 {

    private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/SensusEvent";
    private static final String ROOT_ELM_NAME = "DeviceEvents";
    private static final String READ_ELM_NAME = "DeviceEvent";
    private static final String DATA_ELM_NAME = "Data";
    private static final String ROW_ELM_NAME = "Row";
    private static final String DATE_ELM_NAME = "EventTime";
    private static final String VALUE_ELM_NAME = "DataQualityFlag";
    private static final String ALARMS_ELM_NAME = "Alarms";
    private static final String ALARM_ELM_NAME = "Alarm";
    
    private static final int EVT_HEADER_FIELD_LENGTH = 14;// length of the hdr
                                                            // of the returned
                                                            // data

    private static final int EVT_HEADER_FIELD_DATACOUNT_NUMBER = 13;// Index of
                                                                      // count
                                                                      // data
                                                                      // triad
                                                                      // field
                                                                      // in the
                                                                      // input
                                                                      // array

    private static final String EVT_FIELD_NAMES[] = { "RecordType",
        "RecordVersion", "SenderID", "SenderCustomerID", "ReceiverID",
        "ReceiverCustomerID", "TimeStamp", "MeterID", "Purpose",
        "Commodity", "Units", "CalculationConstant", "Interval",
        "Count", "Data" };
    
    private static final String RECORD_ID_EVENT = "MLA01";//CMEP event
    
    private static final int MAIN_HDR_FIELDS_NUM = 4;
    private static final int SECONDARY_HDR_FIELDS_NUM = 8;// first field of the secondary header
    
    /**
     * Indexed by the single-digit flex keys; only 1 to 5 name an element.
     */
    private static final String FLEX_DATA_SOURCES[] = {
        "",
        "FlexNetID",
        "CustomerMeterID",
        "DeviceID",
        "ChannnelID",
        "POD",
        "",
        "",
        "",
        ""
    };
    
    private static final int MAX_FLEX_FLD_LEN = 6;
    private static final int KEY_STOP_VAL = 100;    
    private static final int FLEX_SECTION_OFFSET = 1;      
    private static final int MAX_DATA_SOURCES_IDX = 9;
    private static final int FLD_SENDER_CUSTOMER_ID_3 = 3;
    private static final int FLEX_SRC_FLD_RECEIVER_ID_4 = 4;
    private static final int FLEX_SRC_FLD_RECEIVER_CUSTOMER_ID_5 = 5;
    private static final int SRC_FLD_TIMESTAMP_6 = 6;
    private static final int FLEX_SRC_FLD_METER_ID_7 = 7;
    
    
    private static final int MAX_FLEX_FLD_NUM = 9;
    private static final int FLEX_DEST_FLD_0 = 0;
    private static final int FLEX_DEST_FLD_1 = 1;
    private static final int FLEX_DEST_FLD_2 = 2;
   
    private static final int DATA_TRIPLET_SIZE = 3;
    private static final int DATA_QUALITY_FLAG_OFFSET = 1;
    private static final int DATA_ALARMS_OFFSET = 2;
    
    private InputType currentType = InputType.UNDEFINED;
    private Date creationDateTime = null;

    private enum InputType {
        UNDEFINED, UNKNOWN, EVENT
    }
    
    private void dprintln(String msg){
        System.out.println(msg);
    }

    private InputType getCurrentType(String recordId) {
        // Only record type MLA01 is accepted. Anything else becomes UNKNOWN, is kept in
        // currentType, and the record is rejected in loadNextPortion.
        if (RECORD_ID_EVENT.equals(recordId)) {
            this.currentType = InputType.EVENT;
        } else {
            this.currentType = InputType.UNKNOWN;
        }
        return this.currentType;
    }
    
    private void processMeterAlarms(XMLStreamWriter xw,final String nameSpace,final String pMeterAlarmsString) throws XMLStreamException{
        long meterAlarmsBitMask=0;
        try
        {
          // Long.decode accepts decimal, 0x or # hex and leading-zero octal, so "010" means 8. Any
          // unparsable value gives 0, which writes an empty Alarms element.
          meterAlarmsBitMask = Long.decode(pMeterAlarmsString).longValue();
        }catch(Exception ex)
        {
          meterAlarmsBitMask=0;
        }
        
        long mask=1;        
        
        xw.writeStartElement(nameSpace, ALARMS_ELM_NAME);        
        for(int i=0;i<64;i++)
        {
          // Bit 0 is tested before each shift, so i is the bit number: "0x5" gives Alarm 0 and
          // Alarm 2. The 64 passes cover every bit of a long, the sign bit included.
          if( mask==(meterAlarmsBitMask&mask)){
              addElm(xw, nameSpace,ALARM_ELM_NAME, Integer.toString(i),false);              
          }
          meterAlarmsBitMask=meterAlarmsBitMask>>1;          
        }      
        xw.writeEndElement();
      
    }
    
    /**
     * 
     * get the digit keys situated after ":",
     * one key per character, at most 6 of them
     * 
     * @param pKeyString 
     * @return
     *      iKeys  integer array of parsed keys
     */
    private static int[] getFlexFieldsKeys(final String pKeyString){
        int[] iKeys=new int[MAX_FLEX_FLD_LEN];
        
        // indexOf gives -1 when there is no colon, so keysStart is 0 and all keys stay 0.
        int keysStart=pKeyString.indexOf(":")+FLEX_SECTION_OFFSET;
        
        if(keysStart==0){
            return iKeys;
        }

        String sFlexFiledsKeys=pKeyString.substring(keysStart);
        int kLen=sFlexFiledsKeys.length();
        char[] chKeys=new char[kLen];
        
        pKeyString.substring(keysStart).getChars(0, kLen,chKeys, 0);
        
        if(kLen>=MAX_FLEX_FLD_LEN) kLen=MAX_FLEX_FLD_LEN;//truncate too long field
        for(int i=0; i<kLen;i++)
        {
            try{
                // Each character is one key, so "A:213" gives [2, 1, 3, 0, 0, 0]; positions past
                // the end of the string stay 0.
                iKeys[i]=Integer.decode(String.valueOf(chKeys[i]) ).intValue();//hack - to parse char
            }
            catch(Exception ex){
                // A non-digit yields -1, which isValidKeys rejects.
                iKeys[i]=-1;//indicates that the values are corrupted
            }
        }
        
        
        return iKeys;
    }

    /**
     *  Checks if the field order is valid (no negative keys and no
     *  duplicated non-zero keys among the first four)
     * 
     * @param pkeys
     * @return
     *      IsValid invalid value indicates incorrect config
     */
    
    static private boolean isValidKeys(final int[] pkeys) {
        
        //local copy of array, will be marked to prevent dup
        boolean isValid = true;
        final int MAX_KEYS=4;
        int[] theKeys = new int[MAX_KEYS];
        
        //make local copy for processing
        for(int i=0;i<MAX_KEYS;i++)
        {
            theKeys[i]=pkeys[i];
        }
        
        for(int i=0;i<MAX_KEYS;i++)
        {
            
            int testField=theKeys[i];
            if(testField < 0){
                isValid = false;
                break;
            }
            // Marking its own slot with a value no single digit can reach keeps a key from
            // matching itself.
            theKeys[i]=KEY_STOP_VAL;
            for(int j=0;j<MAX_KEYS;j++)
            {
                // Zero keys may repeat; only non-zero duplicates among the first four fail.
                if(testField==theKeys[j]&&testField!=0) isValid=false;
            }
            theKeys[i]=testField;//restore field
            if(!isValid)return isValid;

        }
        return isValid;

    }

    /** Returns the data source element name for the given index,
     *  or an empty string if the index is out of range
     * 
     * @param pDataSourceIndex
     * @return
     */
    static private String getFieldDataSource(int pDataSourceIndex)
    {
        if(pDataSourceIndex>=0 && pDataSourceIndex<=MAX_DATA_SOURCES_IDX){            
            return FLEX_DATA_SOURCES[pDataSourceIndex];
        }
        return "";
    }
    
    private boolean composeMainHeader
    (XMLStreamWriter xw,final String[] plgFields, final String[] pElementsNames) throws Exception
    {
       
        // Fields 0 to 3, RecordType through SenderCustomerID. A shorter record throws here and is
        // saved as invalid.
        for(int i=0;i<MAIN_HDR_FIELDS_NUM;i++){
            addElm(xw, RESULT_NAMESPACE,pElementsNames[i], plgFields[i],false);//treat all as optional
        }

        return true;
    }
    private boolean composeSecondaryHeader
    (XMLStreamWriter xw, final String[] plgFields, final String[] pElementsNames,int pHeaderFieldLength) throws Exception
    {

        
        // Fields 8 to 13, Purpose through Count; fields 4 to 7 are written by composeFlexHeader.
        for(int i=SECONDARY_HDR_FIELDS_NUM;i<pHeaderFieldLength;i++){
            addElm(xw, RESULT_NAMESPACE,pElementsNames[i], plgFields[i],false);//treat all as optional
        }

        return true;
    }
    
    private boolean composeFlexHeader
    (XMLStreamWriter xw, final String[] plgFields, final String[] pElementsNames) throws Exception
    {
        
 
        
        // Ten slots, so any single-digit key from 0 to 9 is a valid index.
        String[] flexDataValues={"","","","","","","","","",""};
                
        int[] keys=getFlexFieldsKeys(plgFields[FLD_SENDER_CUSTOMER_ID_3]);//SenderCustomerID contains data source fields order
        boolean isFlexFldSetupValid=isValidKeys(keys);
        // With invalid keys neither the flex elements nor the TimeStamp element is written; the
        // caller ignores this result and goes on.
        if(!isFlexFldSetupValid)return false;     
        
        // Each of the first three keys picks the slot, and so the element name, for ReceiverID,
        // ReceiverCustomerID and MeterID in turn. For example, "X:213" puts ReceiverID under
        // CustomerMeterID, ReceiverCustomerID under FlexNetID and MeterID under DeviceID.
        flexDataValues[keys[FLEX_DEST_FLD_0]]=plgFields[FLEX_SRC_FLD_RECEIVER_ID_4];
        flexDataValues[keys[FLEX_DEST_FLD_1]]=plgFields[FLEX_SRC_FLD_RECEIVER_CUSTOMER_ID_5];        
        flexDataValues[keys[FLEX_DEST_FLD_2]]=plgFields[FLEX_SRC_FLD_METER_ID_7];
        // Elements come out in slot order, not key order. Empty values, and slots without a name
        // such as key 0, are skipped.
        for(int i=0;i<MAX_FLEX_FLD_NUM;i++){
            if(!flexDataValues[i].isEmpty() && !FLEX_DATA_SOURCES[i].isEmpty()){ 
                addElm(xw, RESULT_NAMESPACE, FLEX_DATA_SOURCES[i], flexDataValues[i],false);
            }
            
        }
        addElm(xw, RESULT_NAMESPACE, pElementsNames[SRC_FLD_TIMESTAMP_6], plgFields[SRC_FLD_TIMESTAMP_6],false);        
       
        return true;
    }
    
    private byte[] processEventData(final String[] lgFields) throws Exception {
        return processCMEPData(lgFields, DATE_ELM_NAME,  EVT_FIELD_NAMES, EVT_HEADER_FIELD_LENGTH, EVT_HEADER_FIELD_DATACOUNT_NUMBER);
    } 

    private byte[] processCMEPData(final String[] plgFields, final String pFirstDataFldName, final String[] pElementsNames,int pHeaderFieldLength,int pDataCountIndex) throws Exception {
        
        // 1 generate and write xml with parseg results to mem (keep raw data)
        final int lenFldArray = plgFields.length;


        StringWriter stringWriter = new StringWriter();
        XMLStreamWriter xw = XMLOutputFactory.newInstance()
                .createXMLStreamWriter(stringWriter);
        xw.writeStartDocument();
        // Setting and then declaring the default namespace on the root lets every child be written
        // without a prefix.
        xw.setDefaultNamespace(RESULT_NAMESPACE);
        xw.writeStartElement(RESULT_NAMESPACE,ROOT_ELM_NAME);

        xw.writeDefaultNamespace(RESULT_NAMESPACE);

        xw.writeStartElement(RESULT_NAMESPACE,READ_ELM_NAME);
        
        // Origin
        addElm(xw, RESULT_NAMESPACE, "Origin", origin, true);           
            
        if (fileProcessor instanceof FileProcessor2) {
            String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
            addElm(xw, RESULT_NAMESPACE, "ServProvExtRefId", spExtRefId, true);
        }       
        
        //compose main header
        composeMainHeader(xw, plgFields,pElementsNames);
        
        //compose flex header
        composeFlexHeader(xw, plgFields,pElementsNames);
        
        //compose secondary header
        composeSecondaryHeader(xw, plgFields,pElementsNames,pHeaderFieldLength);       
        
        // Data section of the CMEP event data set
         xw.writeStartElement(DATA_ELM_NAME); 
       
        // add one Row per triplet of event time, data quality flag and alarms
         int dataNum=Integer.parseInt(plgFields[pDataCountIndex]);// Count - head
         
         // Count bounds the rows. A non-numeric Count has already thrown, which sends the record
         // to saveInvalidRow in loadNextPortion.
         for(int i=0;i<dataNum;i++){
             // Triplets start right after the header: with 14 header fields, row 0 uses fields 14
             // to 16 and row 1 uses 17 to 19.
             int j=pHeaderFieldLength + (i*DATA_TRIPLET_SIZE);
             // A triplet without its quality flag ends the rows even if Count asks for more; a
             // missing alarms field alone is allowed below.
             if((j+DATA_QUALITY_FLAG_OFFSET) >= lenFldArray){
                 break;
             }
             xw.writeStartElement(RESULT_NAMESPACE, ROW_ELM_NAME);
             String date=plgFields[j];
             if (date.length() > 0) {// do not add tag if no data
                 addElm(xw, RESULT_NAMESPACE, pFirstDataFldName, date,
                         true);               
             }  

             String value=plgFields[j+DATA_QUALITY_FLAG_OFFSET];
             if (value.length() > 0) {// do not add tag if no data
                 addElm(xw, RESULT_NAMESPACE, VALUE_ELM_NAME, value,
                         true);               
             }  
             // the alarms field may be missing in the last triplet
             String alarms=(j+DATA_ALARMS_OFFSET) < lenFldArray ? plgFields[j+DATA_ALARMS_OFFSET] : "";
             if (alarms.length() > 0) {// do not add tag if no data
                 processMeterAlarms(xw, RESULT_NAMESPACE, alarms);               
             }               
            
             xw.writeEndElement();//row
         }       
        
        xw.writeEndElement();//data

        // 3 Raw data section - portion backup
         addElm(xw, RESULT_NAMESPACE, "RawData", currentInputPortion.toString(), true);
         
        xw.writeEndElement(); //DeviceEvent
        xw.writeEndElement(); //DeviceEvents
        xw.writeEndDocument();

        xw.flush();
        xw.close();

        // Get the data as a byte [] 
        return stringWriter.toString().getBytes();
    }

    @Override
    protected void loadNextPortion() throws IOException {     

        this.lastPortion = null;
        boolean gotResult = false;
             
        BufferedReaderEx inpReader = getInputReader();
        
        while (!gotResult) 
        {
            // The start position is taken before every read so that an invalid row is reported at
            // its own first character.
            this.curPortionStart=getPosition();
            String[] lgFields = tildeReader.read(inpReader, currentInputPortion);
            
            //skip empty records
            while (lgFields != null && (lgFields.length == 0 ||
                    (lgFields.length == 1 && lgFields[0].replaceAll(" ", "").length() == 0))) 
            {
                this.curPortionStart=getPosition();
                lgFields = tildeReader.read(inpReader, currentInputPortion);
            }
            // A null from the reader marks the end of input.
            if (lgFields == null) 
            {
                this.eof = true;
                gotResult = true;
            }
            else 
            {
                try {
                    InputType type = getCurrentType(lgFields[0]);
                    switch (type)
                    {
                        case EVENT:
                            this.lastPortion = processEventData(lgFields);
                            gotResult = true;
                            recordCount++;
                            break; 
                        default:
                            throw new Exception(
                                    "Invalid input record");
                    }
                } //end try
                catch (Exception ex) 
                {
                    // After a bad record the loop stops, leaving lastPortion null and eof false
                    // for this call. recordCount counts only records that became a portion.
                    this.fileProcessor.saveInvalidRow(curPortionStart,
                            this.getCurrentInputPortion(), ex.getMessage());
                    break;
                }
            }
        }
    }


    @Override
    public Date getCreationDateTime() {
        return this.creationDateTime;
    }

    @Override
    public FileProcessor.TransactionType getCurrentTransactionType() {
        return FileProcessor.TransactionType.EVENT;
    }

    @Override
    public int getTransactionCount(FileProcessor.TransactionType type) {
        // Only EVENT transactions are counted; every other type reports 0.
        return type.equals(FileProcessor.TransactionType.EVENT)? recordCount: 0;
    }
}
