/*
 * Checks two parsers. The first reads a 43-column CSV whose records become device events, with
 * quoted commas and newlines, saving of invalid rows and resumption at a byte offset. The second
 * reads an XML export in which each MeterData child becomes a document under a copy of the root
 * element and its attributes. A root with another name is rejected at position 0, and other root
 * children are left out.
 */
package com.norritec.d7.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.d7.osb.csv.FileParserCSV;
import com.norritec.d7.osb.ssnxml.FileParserSSNXML;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SsnTest {

	/**
	 * 43 columns, the number each record must match.
	 */
	private static final String HEADER = String.join(",", Collections.nCopies(43, "h")) + "\r\n";

	/**
	 * firstFields counts the fields already in first, so the result has firstFields + (42 −
	 * firstFields) + 1 = 43.
	 */
	private static String record(String first, int firstFields, String last) {
		return first + "," + String.join(",", Collections.nCopies(42 - firstFields, "v")) + "," + last;
	}

	@Test
	void csvRecordsBecomeDeviceEventsAndResumeAtAByteOffset() throws Exception {
		// Three leading fields, one of them a quoted comma; the last field is quoted and spans two
		// lines.
		String first = record("1,E100,\"Power, Out\"", 3, "\"two\nlines\"") + "\r\n";
		// The short row is invalid, and the last record ends in LF only.
		String input = HEADER + first + "short,row\r\n" + record("2", 1, "last") + "\n";
		FileParserCSV parser = new FileParserCSV();
		ParserRun run = new ParserRun(parser, input);
		assertEquals(2, run.documents.size());
		assertTrue(run.documents.get(0).contains("<DeviceEvents xmlns=\"http://xmlns.oracle.com/SSNEvent\">"
				+ "<ServProvExtRefId>SP-1</ServProvExtRefId><Origin>in.dat</Origin><DeviceEvent><event_log_id>1"
				+ "</event_log_id><event_id>E100</event_id><event_name>Power, Out</event_name>"), run.documents.get(0));
		// The quoted newline is kept inside the field.
		assertTrue(run.documents.get(0).contains("<event_text>two\nlines</event_text>"));
		// Records are counted per type, and both documents are events.
		assertEquals(2, parser.getRecordCountEvent());
		assertEquals(0, parser.getRecordCountUsage());
		// The byte offset of the short row, since all characters are ASCII.
		int bad = (HEADER + first).length();
		assertTrue(run.summary.contains("invalid row at " + bad + ": Invalid input record"), run.summary);
		// The saved header ends in event_text although the input header is all h, so the saved
		// names come from the parser.
		assertTrue(new String(run.invalidRow(1), StandardCharsets.UTF_8).endsWith(",event_text\r\nshort,row\r\n"));

		// Here the start position is a byte offset, and starting at the short row yields only the
		// last record.
		ParserRun resumed = new ParserRun(new FileParserCSV(), null, input.getBytes(StandardCharsets.UTF_8), bad);
		assertEquals(1, resumed.documents.size());
		assertTrue(resumed.documents.get(0).contains("<event_log_id>2</event_log_id>"));
	}

	/**
	 * Two MeterData children, and a root Version attribute that each document must carry.
	 */
	private static final String SSN = "<SSNExportDocument xmlns=\"http://xmlns.oracle.com/SSNXML\" Version=\"2.1\">"
			+ "<MeterData MeterName=\"M1\"><RegisterData><V>5</V></RegisterData></MeterData>"
			+ "<MeterData MeterName=\"M2\"><EventData><C>7</C></EventData></MeterData></SSNExportDocument>";

	@Test
	void ssnXmlMeterDataCarriesTheRootAttributes() throws Exception {
		ParserRun run = new ParserRun(new FileParserSSNXML(), SSN);
		assertEquals(2, run.documents.size());
		// The root keeps its namespace and attribute and is followed by Origin and the service
		// provider.
		assertTrue(run.documents.get(1).endsWith("<SSNExportDocument xmlns=\"http://xmlns.oracle.com/SSNXML\""
				+ " Version=\"2.1\"><Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId>"
				+ "<MeterData MeterName=\"M2\"><EventData><C>7</C></EventData></MeterData></SSNExportDocument>"),
				run.documents.get(1));
	}

	@Test
	void ssnXmlRootMayLackAttributesAndItsOtherChildrenAreLeftOut() throws Exception {
		// Removes the attribute and puts a Note child between the two MeterData elements.
		ParserRun run = new ParserRun(new FileParserSSNXML(), SSN.replace(" Version=\"2.1\"", "")
				.replace("<MeterData MeterName=\"M2\">", "<Note><N>n</N></Note><MeterData MeterName=\"M2\">"));
		assertEquals(2, run.documents.size());
		// The Note does not appear in the second document.
		assertTrue(run.documents.get(1).endsWith("<SSNExportDocument xmlns=\"http://xmlns.oracle.com/SSNXML\">"
				+ "<Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId><MeterData MeterName=\"M2\">"
				+ "<EventData><C>7</C></EventData></MeterData></SSNExportDocument>"),
				run.documents.get(1));

		// The same export with the root renamed.
		ParserRun other = new ParserRun(new FileParserSSNXML(), SSN.replace("SSNExportDocument", "Other"));
		assertTrue(other.documents.isEmpty());
		// A wrong root is rejected at offset 0, before any document.
		assertTrue(other.summary.contains("invalid row at 0: Invalid input record"), other.summary);
		ParserRun.checkErrorsOutsideRecords(FileParserSSNXML::new, SSN, "</MeterData>", "M1");
	}
}
