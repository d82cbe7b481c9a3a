/*
 * Feeds several input formats through ParserRun and checks the produced documents, counts and
 * saved invalid rows. The tilde-separated event format has an X header whose transaction id goes
 * into every document, D detail lines, and a T trailer giving the expected count and creation
 * time. The usage format takes scalar field names from its first line and spreads interval values
 * into rows. The CIM XML format copies the message header into each event document. Its start
 * position counts records to skip, and a failed record is saved wrapped in its enclosing elements.
 */
package com.norritec.d3.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.d3.osb.event.FileParserLGCIMEvent;
import com.norritec.d3.osb.event.FileParserLGEvent;
import com.norritec.d3.osb.usage.FileParserLGUsage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class LandisGyrTest {

	/**
	 * Header record; its third field becomes TransactionId in each document.
	 */
	private static final String FIRST = "X~Batch~TX-42\r\n";
	private static final String DETAIL = "D~Meter~12345678~SL-001~CM-9876~3~PowerOutage~2015-03-01T10:15:00~High\r\n";

	@Test
	void eventDetailsBecomeDocumentsAndABadLineIsSavedAsAFileOfItsOwn() throws Exception {
		FileParserLGEvent parser = new FileParserLGEvent();
		// The input is the header, a good detail, a short detail, a second good detail, the
		// trailer, and then a detail after the trailer that yields no document.
		ParserRun run = new ParserRun(parser, FIRST + DETAIL + "D~short\r\n" + DETAIL.replace("12345678", "2")
				+ "T~3~2015-03-01T12:00:00.000+01:00\r\nD~after~the~trailer~a~b~c~d\r\n");
		assertEquals(2, run.documents.size());
		assertTrue(run.documents.get(0).contains("<Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId>"
				+ "<TransactionId>TX-42</TransactionId><RecordType>D</RecordType><DeviceType>Meter</DeviceType>"
				+ "<DeviceIdentifier>12345678</DeviceIdentifier>"));
		assertTrue(run.documents.get(0).contains("<Severity>High</Severity><RawData>D~Meter~"));
		// The trailer's count of 3 is reported as expected even though only two documents came
		// out.
		assertEquals(3, parser.getTotalExpected());
		// The trailer's 12:00 at +01:00 is 11:00 UTC on 2015-03-01, which is 1425207600 seconds
		// since the epoch, given here in milliseconds.
		assertEquals(1425207600000L, parser.getCreationDateTime().getTime());
		assertTrue(run.summary.startsWith("usage transactions: 0\nevent transactions: 2\n"), run.summary);
		// The short detail starts right after the header and the first detail, with their CRLF
		// endings counted.
		assertTrue(run.summary.contains("invalid row at " + (FIRST + DETAIL).length() + ": Invalid input record"));

		FileParserLGEvent again = new FileParserLGEvent();
		// Reparses the saved invalid file from offset 0, using a fresh parser and no service
		// provider.
		ParserRun rerun = new ParserRun(again, null, run.invalidRow(1), 0);
		// A count of 1 and a creation time come back from the saved file, so it ends in a trailer
		// covering its one row.
		assertEquals(1, again.getTotalExpected());
		assertNotNull(again.getCreationDateTime());
		// The short detail still fails in the saved file, now at offset 13, and the rerun ends
		// normally instead of stopping.
		assertTrue(rerun.summary.contains("invalid row at 13: Invalid input record"), rerun.summary);
		assertFalse(rerun.summary.contains("stopped"), rerun.summary);
	}

	@Test
	void usageIntervalAndScalarRecords() throws Exception {
		// The first line is taken as a names line; the interval record declares 3 values.
		ParserRun interval = new ParserRun(new FileParserLGUsage(), "names\n"
				+ "MEPMD01~1.0~201503010100~P1~E1~Y~M1~OK~E~KWH~1.0~15~3~201503010015~R0~1.25~E16~1.30~~1.40~12ABH\n");
		// Each interval gives its status before its value: R0 with 1.25 and E16 with 1.30. An
		// empty status with 1.40 yields a row without an s attribute, and the field after the
		// third value adds no row.
		assertTrue(interval.documents.get(0).contains("<Count>3</Count><FirstIntervalDateTime>201503010015"
				+ "</FirstIntervalDateTime><Data><Row v=\"1.25\" s=\"R0\"></Row><Row v=\"1.30\" s=\"E16\"></Row>"
				+ "<Row v=\"1.40\"></Row></Data>"), interval.documents.get(0));

		// Eighteen names; Temp has no element of its own in the scalar output.
		String names = "RecordType~Premise~ESIID~Provisioned~MeterID~kWh~TimeStamp~Peak~PeakDateTime~Dmd~"
				+ "TouA~TouB~TouC~TouD~TouE~Volts~PF~Temp\r\n";
		ParserRun scalar = new ParserRun(new FileParserLGUsage(), names
				+ "EMED01~P1~E1~Y~M1~12.5~2015-03-01T00:00~3.1~t~2.2~1~2~3~4~5~240~0.98~21\r\nEMED01~short\r\n");
		assertEquals(1, scalar.documents.size());
		// TimeStamp is written ahead of Premise, so the parser, not the names line, fixes the
		// output order.
		assertTrue(scalar.documents.get(0).contains("<RecordType>EMED01</RecordType><TimeStamp>2015-03-01T00:00"
				+ "</TimeStamp><Premise>P1</Premise>"));
		// A name without a fixed element goes into ExtraFields as a name and value pair.
		assertTrue(scalar.documents.get(0).contains("<PF>0.98</PF><ExtraFields><ExtraField><FieldName>Temp"
				+ "</FieldName><FieldValue>21</FieldValue></ExtraField></ExtraFields>"));
		// The saved invalid file repeats the names line before the bad row, so it can be parsed on
		// its own.
		assertEquals(names + "EMED01~short\r\n", new String(scalar.invalidRow(1), StandardCharsets.UTF_8));
	}

	/**
	 * Three EndDeviceEvent records under a prefixed root; the header Verb is copied into each one.
	 */
	private static final String CIM = "<?xml version=\"1.0\"?>"
			+ "<m:IECEventMessage xmlns:m=\"urn:iec\"><m:Header><m:Verb>created</m:Verb></m:Header><m:Payload>"
			+ "<m:EndDeviceEvents><m:EndDeviceEvent><m:mRID>E1</m:mRID><m:Type ref=\"3.26\"/></m:EndDeviceEvent>"
			+ "<m:EndDeviceEvent><m:mRID>E2</m:mRID></m:EndDeviceEvent>"
			+ "<m:EndDeviceEvent><m:mRID>E3</m:mRID></m:EndDeviceEvent></m:EndDeviceEvents></m:Payload>"
			+ "</m:IECEventMessage>";

	@Test
	void cimEventsCarryTheHeader() throws Exception {
		ParserRun run = new ParserRun(new FileParserLGCIMEvent(), CIM);
		assertEquals(3, run.documents.size());
		// The m prefix is dropped and the output uses its own default namespace, with Header,
		// Origin and service provider ahead of the event.
		assertTrue(run.documents.get(0).endsWith("<DeviceEvents xmlns=\"http://xmlns.oracle.com/LandisGyrCIMEvent\">"
				+ "<DeviceEvent><Header><Verb>created</Verb></Header><Origin>in.dat</Origin>"
				+ "<ServProvExtRefId>SP-1</ServProvExtRefId><EndDeviceEvent><mRID>E1</mRID>"
				+ "<Type ref=\"3.26\"></Type></EndDeviceEvent></DeviceEvent></DeviceEvents>"), run.documents.get(0));
		assertTrue(run.summary.startsWith("usage transactions: 0\nevent transactions: 3\n"), run.summary);

		// For this parser the start position counts records, so 2 skips E1 and E2.
		ParserRun resumed = new ParserRun(new FileParserLGCIMEvent(), null, CIM.getBytes(StandardCharsets.UTF_8), 2);
		assertEquals(1, resumed.documents.size());
		assertTrue(resumed.documents.get(0).contains("<mRID>E3</mRID>"));
	}

	@Test
	void cimInvalidRecordIsSavedAsXml() throws Exception {
		// Removing the prefix makes urn:iec the default namespace, and the unclosed open element
		// breaks E2.
		String unprefixed = CIM.replace("m:", "").replace("xmlns:m", "xmlns").replace("<mRID>E2</mRID>",
				"<mRID>E2</mRID><open>");
		ParserRun run = new ParserRun(new FileParserLGCIMEvent(), unprefixed);
		// Only E1 comes out as a document.
		assertEquals(1, run.documents.size());
		String saved = new String(run.invalidRow(1), StandardCharsets.UTF_8);
		// The saved record keeps its namespace and is wrapped in its enclosing elements, each on
		// its own line.
		assertTrue(saved.contains("<EndDeviceEvents xmlns=\"urn:iec\">\n<EndDeviceEvent><mRID>E2</mRID><open"), saved);
		assertTrue(saved.endsWith("\n</EndDeviceEvents>\n</Payload>\n</EventMessage>\n"), saved);
		assertTrue(saved.contains("<Header xmlns=\"urn:iec\"><Verb>created</Verb></Header>"), saved);
		// the saved header of a prefixed file declares its prefix
		ParserRun prefixed = new ParserRun(new FileParserLGCIMEvent(), CIM.replace("<m:mRID>E2</m:mRID>", "<m:x>"));
		// The second line of the saved file is the header element.
		String header = new String(prefixed.invalidRow(1), StandardCharsets.UTF_8).split("\n")[1];
		// A default DocumentBuilderFactory is not namespace aware, so xmlns:m is read as a plain
		// attribute of the saved header.
		assertEquals("urn:iec", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(header.getBytes())).getDocumentElement().getAttribute("xmlns:m"));
	}

	@Test
	void cimErrorsOutsideARecordAreSavedOnceAndEndTheFile() throws Exception {
		// The shared helper takes a constructor reference so it can build fresh parsers, together
		// with the input, a closing tag and a text from the first record.
		ParserRun.checkErrorsOutsideRecords(FileParserLGCIMEvent::new, CIM, "</m:EndDeviceEvent>", "E1");
	}
}
