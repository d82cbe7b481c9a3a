/*
 * Converts tilde-delimited meter-read records into one XML document per record. loadNextPortion
 * reads the fields of each non-blank record with tildeReader and picks interval (MEPMD01) or TOU
 * (MEPMD02) handling from the first field. Both kinds go through processCMEPData, which writes the
 * main header (fields 0-3), the flex identifiers (fields 3-7) and the secondary header (fields 8
 * and up), then one Row per data triplet. The XML bytes are stored in lastPortion and recordCount
 * is incremented. A record that fails to convert is passed to fileProcessor.saveInvalidRow, and
 * that call returns with no portion.
 */
package com.norritec.d6.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d6.osb.common.BufferedReaderEx;
import com.norritec.d6.osb.common.FileParserSensusGeneric;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Each loadNextPortion call yields at most one converted record; only USAGE transactions are
 * counted.
 */
public class FileParserSensusUsage extends FileParserSensusGeneric implements FileParser {
    private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/SensusUsage";
    private static final String ROOT_ELM_NAME = "MeterReads";
    private static final String READ_ELM_NAME = "MeterRead";
    private static final String DATA_ELM_NAME = "Data";
    private static final String ROW_ELM_NAME = "Row";
    private static final String STATUSES_ELM_NAME = "Statuses";
    private static final String STATUS_ELM_NAME = "Status";
    private static final String DATE_ELM_NAME = "Date";
    private static final String VALUE_ELM_NAME = "Value";
    private static final String TOU_ELM_NAME = "TOU";

    /**
     * Element names for interval records, indexed by field position; only the header positions are
     * ever looked up.
     */
    private static final String[] INT_FIELD_NAMES = { "RecordType", // MEPMD01
            // 0
            "RecordVersion", // 1
            "SenderID", // 2
            "SenderCustomerID", // 3
            "ReceiverID", // 4
            "ReceiverCustomerID", // 5
            "TimeStamp", // 6
            "MeterID", // 7
            "Purpose", // 8
            "Commodity", // 9
            "Units", // 10
            "CalculationConstant", // 11
            "Interval", // 12
            "Count", // 13
            "Data" };// 14

    /**
     * Element names for TOU records, indexed the same way; positions 4, 5 and 7 are written under
     * flex names instead.
     */
    private static final String[] TOU_FIELD_NAMES = { "RecordType", // MEPMD02
            // 0
            "RecordVersion", // 1
            "SenderID", // 2
            "SenderCustomerID", // 3
            "ReceiverID", // 4
            "ReceiverCustomerId", // 5
            "TimeStamp", // 6
            "MeterID", // 7
            "Purpose", // 8
            "Commodity", // 9
            "Units", // 10
            "SeasonIdentifier", // 11
            "CalculationConstant", // 12
            "DataStartTime", // 13
            "DataTimestamp", // 14
            "Count", // 15
            "Data" }; // 16

    /**
     * Number of header fields, so the first data triplet starts at this index; an interval record
     * with Count 2 needs 14 + 2*3 = 20 fields.
     */
    private static final int INT_HEADER_FIELD_LENGTH = 14;
    private static final int INT_HEADER_FIELD_DATACOUNT_NUMBER = 13;

    /**
     * TOU headers are two fields longer (SeasonIdentifier, DataStartTime/DataTimestamp), so their
     * data starts at index 16.
     */
    private static final int TOU_HEADER_FIELD_LENGTH = 16;
    private static final int TOU_HEADER_FIELD_DATACOUNT_NUMBER = 15;

    private static final String RECORD_ID_INTERVAL = "MEPMD01";
    private static final String RECORD_ID_SCALAR = "MEPMD02";
    /**
     * Fields 0-3 are copied as-is and fields 8 onward form the secondary header; fields 4-7 go
     * through the flex header.
     */
    private static final int MAIN_HDR_FIELDS_NUM = 4;
    private static final int SECONDARY_HDR_FIELDS_NUM = 8;

    /**
     * Flex slot names indexed by key digit; values placed in slot 0 or slots 6-9 are never written
     * because those names are empty.
     */
    private static final String[] FLEX_DATA_SOURCES = { "",
            "FlexNetID",
            "CustomerMeterID",
            "DeviceID",
            "ChannelID",
            "POD",
            "",
            "",
            "",
            "" };

    /**
     * Up to six key characters are read, but only the first four are validated and only the first
     * three are used.
     */
    private static final int MAX_FLEX_FLD_LEN = 6;
    /**
     * Sentinel larger than any single-digit key, so a key marked with it cannot match another key.
     */
    private static final int KEY_STOP_VAL = 100;
    private static final int MAX_DATA_SOURCES_IDX = 9;

    private static final int FLD_SENDER_CUSTOMER_ID_3 = 3;
    private static final int FLEX_SRC_FLD_RECEIVER_ID_4 = 4;
    private static final int FLEX_SRC_FLD_RECEIVER_CUSTOMER_ID_5 = 5;
    private static final int FLD_TIMESTAMP_6 = 6;
    private static final int FLEX_SRC_FLD_METER_ID_7 = 7;
    /**
     * Upper bound of the slot loop in composeFlexHeader, which covers slots 0 to 8.
     */
    private static final int MAX_FLEX_FLD_NUM = 9;
    private static final int FLEX_DEST_FLD_0 = 0;
    private static final int FLEX_DEST_FLD_1 = 1;
    private static final int FLEX_DEST_FLD_2 = 2;
    /**
     * Each data entry is three fields: date/time, quality flag, value.
     */
    private static final int DATA_TRIPLET_SIZE = 3;
    private static final int DATA_QUALITY_FLAG_OFFSET = 1;
    private static final int DATA_VALUE_OFFSET = 2;

    private void dprintln(String msg) {
        System.out.println(msg);
    }

    private enum InputType {
        UNDEFINED, UNKNOWN, INTERVAL, TOU
    };

    /**
     * Holds the type of the record last examined; overwritten on every getCurrentType call.
     */
    private InputType currentType = InputType.UNDEFINED;

    /**
     * Maps the record id to a type, stores it in currentType and returns it; any other id gives
     * UNKNOWN, which loadNextPortion rejects.
     */
    private InputType getCurrentType(String recordId) {
        if (RECORD_ID_INTERVAL.equals(recordId))
            currentType = InputType.INTERVAL;
        else if (RECORD_ID_SCALAR.equals(recordId))
            currentType = InputType.TOU;
        else
            currentType = InputType.UNKNOWN;

        return currentType;
    }

    // Writes the status string, its type and the numbers of the set bits of its code
    private void processDataQualityFlag(XMLStreamWriter xw, String nameSpace, String statusString)
            throws XMLStreamException {

        // example: value C16
        // where C - is status type 16 - status code

        String statusType = statusString.substring(0, 1);
        // A one-character status leaves an empty code, which fails to decode and is treated as 0.
        String statusCode = statusString.substring(1);

        int dataQualityFlag = 0;
        try {
            // Integer.decode also accepts hex ("0x") and octal (leading "0") forms. Example: "C16"
            // gives 16, binary 10000, so Status elements "C16", "C" and "4" are written.
            dataQualityFlag = Integer.decode(statusCode);
        } catch (Exception ex) {
            // A non-numeric code sets no bits, so only the full string and the type are written.
            dataQualityFlag = 0;
        }

        int mask = 0x01;
        xw.writeStartElement(nameSpace, STATUSES_ELM_NAME);
        // Add whole string
        addElm(xw, nameSpace, STATUS_ELM_NAME, statusString, false);
        // Add status type
        addElm(xw, nameSpace, STATUS_ELM_NAME, statusType, false);
        // All 32 bits are tested; after i shifts, bit 0 holds original bit i. The arithmetic shift
        // keeps bit 31 of a negative code in that position, so it is reported correctly.
        for (int i = 0; i < 32; i++) {
            if (mask == (dataQualityFlag & mask))
                addElm(xw, nameSpace, STATUS_ELM_NAME, Integer.toString(i), false);

            dataQualityFlag >>= 1;
        }

        xw.writeEndElement();

    }

    // Gets the flex keys: each character after the first colon is a single digit key.
    // Characters that are not digits give -1; missing keys stay 0.
    private static int[] getFlexFieldsKeys(String pKeyString) {
        int[] iKeys = new int[MAX_FLEX_FLD_LEN];
        // indexOf gives -1 when there is no colon, so keysStart becomes 0 and all keys stay 0.
        int keysStart = pKeyString.indexOf(":");
        keysStart += 1; // +1 to set the pointer after colon

        if (keysStart == 0)
            return iKeys;

        String sFlexFiledsKeys = pKeyString.substring(keysStart);
        int kLen = sFlexFiledsKeys.length();
        char[] chKeys = new char[kLen];
        pKeyString.substring(keysStart).getChars(0, kLen, chKeys, 0);

        // Extra characters are ignored. Example: "ABC:125" gives keys [1,2,5,0,0,0].
        if (kLen >= MAX_FLEX_FLD_LEN)
            kLen = MAX_FLEX_FLD_LEN;

        for (int i = 0; i < kLen; i++) {
            try {
                // A single digit decodes to its value; any other character throws and is stored as
                // -1.
                iKeys[i] = Integer.decode(String.valueOf(chKeys[i]));
            } catch (Exception ex) {
                iKeys[i] = -1;
            }
        }
        return iKeys;
    }

    // Validate the keys to be sure
    // 1. They are without duplicated entries (zero may repeat)
    // 2. They are in the right format ie "numeric only" - '0' to '9'
    private static boolean isValidKeys(int[] pkeys) {
        boolean isValid = true;

        // Works on a copy of the first four keys, so the caller's array is never changed by the
        // marking below.
        int[] theKeys = new int[MAX_FLEX_FLD_LEN - 2];

        for (int i = 0; i < (MAX_FLEX_FLD_LEN - 2); i++)
            theKeys[i] = pkeys[i];

        for (int i = 0; i < (MAX_FLEX_FLD_LEN - 2); i++) {
            // see if the keys are numeric
            // the keys will be numeric only when they are different from -1 !
            int testField = theKeys[i];
            if (testField < 0) {
                isValid = false;
                break;
            }

            // Example: [1,2,1,0] fails at i=0 because theKeys[2] is also 1; [0,0,3,0] passes
            // because repeated zeros are allowed.
            theKeys[i] = KEY_STOP_VAL; // Mark the tested key so it doesn't match itself

            // see if a non-zero key is repeated
            for (int j = 0; j < (MAX_FLEX_FLD_LEN - 2); j++)
                if (testField == theKeys[j] && testField != 0)
                    isValid = false;
            // Restores the key so later iterations can compare against it.
            theKeys[i] = testField;

            if (!isValid)
                break; // No need to go further as the keys are invalid
        }

        return isValid;
    }

    /**
     * Returns the slot name, or "" for an index outside 0-9.
     */
    private static String getFieldDataSource(int pDataSourceIndex) {
        if ((pDataSourceIndex < 0) || (pDataSourceIndex > MAX_DATA_SOURCES_IDX))
            return "";

        return FLEX_DATA_SOURCES[pDataSourceIndex];
    }

    /**
     * Writes fields 0-3 under their names; the record must have at least four fields.
     */
    private boolean composeMainHeader(XMLStreamWriter xw, String[] plgFields, String[] pElementsNames) throws Exception {
        for (int i = 0; i < MAIN_HDR_FIELDS_NUM; i++)
            addElm(xw, RESULT_NAMESPACE, pElementsNames[i], plgFields[i], false);

        return true;
    }

    /**
     * Writes fields 8 up to the header length minus one, e.g. Purpose to Count for interval
     * records.
     */
    private boolean composeSecondaryHeader(XMLStreamWriter xw, String[] plgFields, String[] pElementsNames,
            int pHeaderFieldLength) throws Exception {
        for (int i = SECONDARY_HDR_FIELDS_NUM; i < pHeaderFieldLength; i++)
            addElm(xw, RESULT_NAMESPACE, pElementsNames[i], plgFields[i], false);

        return true;
    }

    private boolean composeFlexHeader(XMLStreamWriter xw, String[] plgFields, String[] pElementsNames) throws Exception {
        String[] flexDataValues = { "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "" };

        // Keys come from the part of SenderCustomerID after its colon.
        int[] keys = getFlexFieldsKeys(plgFields[FLD_SENDER_CUSTOMER_ID_3]);
        boolean isFlexFldSetupValid = isValidKeys(keys);
        // With invalid keys nothing is written, not even the timestamp. processCMEPData ignores
        // the result, so the record continues without these elements.
        if (!isFlexFldSetupValid)
            return false;

        // The three keys route ReceiverID, ReceiverCustomerID and MeterID into named slots.
        // Example: keys 1,2,5 give FlexNetID, CustomerMeterID and POD; a key of 0 drops the value.
        flexDataValues[keys[FLEX_DEST_FLD_0]] = plgFields[FLEX_SRC_FLD_RECEIVER_ID_4];
        flexDataValues[keys[FLEX_DEST_FLD_1]] = plgFields[FLEX_SRC_FLD_RECEIVER_CUSTOMER_ID_5];
        flexDataValues[keys[FLEX_DEST_FLD_2]] = plgFields[FLEX_SRC_FLD_METER_ID_7];

        // Only non-empty slots with a name are written, in slot order rather than key order.
        for (int i = 0; i < MAX_FLEX_FLD_NUM; i++) {
            if (!flexDataValues[i].isEmpty() && !FLEX_DATA_SOURCES[i].isEmpty())
                addElm(xw, RESULT_NAMESPACE, FLEX_DATA_SOURCES[i], flexDataValues[i], false);
        }

        // Add the timestamp
        addElm(xw, RESULT_NAMESPACE, pElementsNames[FLD_TIMESTAMP_6], plgFields[FLD_TIMESTAMP_6], false);

        return true;
    }

    private byte[] processIntervalData(String[] plgFields) throws Exception {
        return processCMEPData(plgFields, DATE_ELM_NAME, INT_FIELD_NAMES, INT_HEADER_FIELD_LENGTH,
                INT_HEADER_FIELD_DATACOUNT_NUMBER);
    }

    private byte[] processTOUData(String[] plgFields) throws Exception {
        return processCMEPData(plgFields, TOU_ELM_NAME, TOU_FIELD_NAMES, TOU_HEADER_FIELD_LENGTH,
                TOU_HEADER_FIELD_DATACOUNT_NUMBER);
    }

    private byte[] processCMEPData(String[] plgFields, String pFirstDataFldName, String[] pElementsNames,
            int pHeaderFieldLength, int pDataCountIndex) throws Exception {
        int dataNum, lenFldArray;

        lenFldArray = plgFields.length;

        StringWriter stringWriter = new StringWriter();
        // setDefaultNamespace binds the namespace before the root is opened, and
        // writeDefaultNamespace then emits the xmlns declaration on the root.
        XMLStreamWriter xw = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
        xw.writeStartDocument();
        xw.setDefaultNamespace(RESULT_NAMESPACE);
        xw.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
        xw.writeDefaultNamespace(RESULT_NAMESPACE);

        xw.writeStartElement(RESULT_NAMESPACE, READ_ELM_NAME);

        // put in place the origin
        addElm(xw, RESULT_NAMESPACE, "Origin", origin, true);

        // Add Service Provider external reference id to the record
        if (fileProcessor instanceof FileProcessor2) {
            String spExtRefId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
            addElm(xw, RESULT_NAMESPACE, "ServProvExtRefId", spExtRefId, true);
        }

        composeMainHeader(xw, plgFields, pElementsNames); // Main header
        composeFlexHeader(xw, plgFields, pElementsNames); // Generic Flex identifiers composed using the
        // plgFields 3 to 7
        composeSecondaryHeader(xw, plgFields, pElementsNames, pHeaderFieldLength); // Secondary header

        xw.writeStartElement(DATA_ELM_NAME);

        // A non-numeric Count throws and the record is saved as invalid by loadNextPortion; a zero
        // or negative Count produces an empty Data element.
        dataNum = Integer.parseInt(plgFields[pDataCountIndex]);

        for (int i = 0; i < dataNum; i++) {
            // Example, interval record with i=1: j=17, so date is field 17, flag 18 and value 19.
            int j = pHeaderFieldLength + i * DATA_TRIPLET_SIZE;

            // Stops early when the record holds fewer triplets than Count.
            if (j + DATA_VALUE_OFFSET >= lenFldArray)
                break;

            // A Row is always written, with date, value and statuses in that order; each is
            // skipped when its field is empty.
            xw.writeStartElement(RESULT_NAMESPACE, ROW_ELM_NAME);
            String date = plgFields[j];
            if (date.length() > 0)
                addElm(xw, RESULT_NAMESPACE, pFirstDataFldName, date, true);
            String value = plgFields[j + DATA_VALUE_OFFSET];
            if (value.length() > 0)
                addElm(xw, RESULT_NAMESPACE, VALUE_ELM_NAME, value, true);
            String status = plgFields[j + DATA_QUALITY_FLAG_OFFSET];
            if (status.length() > 0)
                processDataQualityFlag(xw, RESULT_NAMESPACE, status);
            xw.writeEndElement();
        }
        xw.writeEndElement(); // data

        // Appends the raw record text that tildeReader.read collected into currentInputPortion.
        addElm(xw, RESULT_NAMESPACE, "RawData", currentInputPortion.toString(), true);

        xw.writeEndElement(); // READ_ELM_NAME

        xw.writeEndElement(); // MeterReads

        xw.writeEndDocument();
        xw.flush();
        xw.close();

        // Bytes use the platform default charset.
        return stringWriter.toString().getBytes();
    }

    @Override
    protected void loadNextPortion() throws IOException {
        // Cleared first so that end of input or a failed record leaves no portion from the
        // previous call.
        lastPortion = null;
        boolean gotResult = false;
        BufferedReaderEx inpReader = getInputReader();
        while (!gotResult) {
            // The start position is taken before every read so an invalid-row report points at the
            // start of that record.
            curPortionStart = getPosition();
            String[] fields = tildeReader.read(inpReader, currentInputPortion);
            // Skips records with no fields, or a single field that is only spaces.
            while (fields != null
                    && (fields.length == 0 || fields.length == 1 && fields[0].replaceAll(" ", "").length() == 0)) {
                curPortionStart = getPosition();
                fields = tildeReader.read(inpReader, currentInputPortion);
            }

            // End of input sets eof and ends the loop with lastPortion null.
            if (fields == null) {
                eof = true;
                gotResult = true;
                continue;
            }

            try {
                InputType type = getCurrentType(fields[0]);
                switch (type) {
                case INTERVAL:
                    lastPortion = processIntervalData(fields);
                    gotResult = true;
                    break;
                case TOU:
                    lastPortion = processTOUData(fields);
                    gotResult = true;
                    break;
                default:
                    throw new Exception("Invalid input record");
                }
                // Counted only after a successful conversion.
                recordCount++;
            } catch (Exception ex) {
                // Any failure, including an unknown record id, is reported with the record
                // position and text. The loop then ends with lastPortion null and eof unchanged.
                fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), ex.getMessage());
                break;
            }
        }
    }

    @Override
    public FileProcessor.TransactionType getCurrentTransactionType() {
        return FileProcessor.TransactionType.USAGE;
    }

    @Override
    public int getTransactionCount(FileProcessor.TransactionType type) {
        // Returns 0 for every transaction type except USAGE.
        return type.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
    }
}
