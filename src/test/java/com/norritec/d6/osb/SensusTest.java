/*
 * Checks two parsers for comma-separated meter files whose head fields give the sender, the
 * device, a timestamp and the POD. Event records carry triplets of time, quality flag and hex
 * alarm mask; usage records carry interval triplets or TOU pairs. Lines may end in CR, LF or CRLF,
 * or not at all on the last line. Blank lines are skipped, and a bad line is saved on its own.
 */
package com.norritec.d6.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.d6.osb.event.FileParserSensusEvent;
import com.norritec.d6.osb.usage.FileParserSensusUsage;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SensusTest {

	/**
	 * Ten head fields shared by the event and interval records; UTIL:135 holds a ':' key.
	 */
	private static final String HEAD = "20080501,SENSUS,UTIL:135,FN-1,CUST-778,201503010100,MTR-42,OK,E,KWH,";

	@Test
	void eventRecordsWithTimeQualityAndAlarmBits() throws Exception {
		// One triplet: event time, quality R0 and alarm mask 0x5.
		ParserRun run = new ParserRun(new FileParserSensusEvent(),
				"MLA01," + HEAD + "1.0,00000000,1,201503010012,R0,0x5\n");
		assertTrue(run.documents.get(0).contains("<SenderCustomerID>UTIL:135</SenderCustomerID><FlexNetID>FN-1"
				+ "</FlexNetID><DeviceID>CUST-778</DeviceID><POD>MTR-42</POD><TimeStamp>201503010100</TimeStamp>"),
				run.documents.get(0));
		// Mask 0x5 is binary 101, so it is listed as alarms 0 and 2.
		assertTrue(run.documents.get(0).contains("<Count>1</Count><Data><Row><EventTime>201503010012</EventTime>"
				+ "<DataQualityFlag>R0</DataQualityFlag><Alarms><Alarm>0</Alarm><Alarm>2</Alarm></Alarms></Row>"
				+ "</Data>"));
		assertTrue(run.summary.startsWith("usage transactions: 0\nevent transactions: 1\n"), run.summary);
	}

	@Test
	void usageIntervalAndTouRecords() throws Exception {
		// A TOU record whose sender field has no ':' key.
		String tou = "MEPMD02,20080501,SENSUS,NOKEYS,RCV,CUST-9,201503010100,MTR-43,OK,E,KWH,S1,1.0,"
				+ "201503010000,201503010100,1,201503010100,A3,7.5\r\n";
		// An interval record with two triplets, then the TOU record and a bad line.
		ParserRun run = new ParserRun(new FileParserSensusUsage(), "MEPMD01," + HEAD
				+ "1.0,00000015,2,201503010015,R0,1.25,201503010030,E16,1.30\r\n" + tou + "BAD,1\r\n");
		assertEquals(2, run.documents.size());
		// Each status is followed by its letter and the bit numbers of its number: R0 adds R only,
		// and E16 adds E and 4, because 16 is bit 4.
		assertTrue(run.documents.get(0).contains("<Data><Row><Date>201503010015</Date><Value>1.25</Value><Statuses>"
				+ "<Status>R0</Status><Status>R</Status></Statuses></Row><Row><Date>201503010030</Date><Value>1.30"
				+ "</Value><Statuses><Status>E16</Status><Status>E</Status><Status>4</Status></Statuses></Row>"));
		// without ':' keys every flex value falls in the nameless slot 0 and is left out
		assertTrue(run.documents.get(1).contains("<SenderCustomerID>NOKEYS</SenderCustomerID><TimeStamp>"),
				run.documents.get(1));
		assertFalse(run.documents.get(1).contains("<>"));
		assertTrue(run.documents.get(1).contains("<Row><TOU>201503010100</TOU><Value>7.5</Value>"));
		assertTrue(run.summary.startsWith("usage transactions: 2\n"), run.summary);
		// The saved file holds the bad line alone, with its CRLF.
		assertEquals("BAD,1\r\n", new String(run.invalidRow(1), StandardCharsets.UTF_8));
	}

	@Test
	void usageStopsAtTheLastTripletThatHoldsItsValue() throws Exception {
		// The count is 2, but the second triplet stops after its status.
		ParserRun run = new ParserRun(new FileParserSensusUsage(),
				"MEPMD01," + HEAD + "1.0,00000015,2,201503010015,R0,1.25,201503010030,R0\n");
		assertEquals(1, run.documents.size(), run.summary);
		// Only the first triplet, the last one that has a value, becomes a row, while Count still
		// reports 2.
		assertTrue(run.documents.get(0).contains("<Count>2</Count><Data><Row><Date>201503010015</Date><Value>1.25"
				+ "</Value><Statuses><Status>R0</Status><Status>R</Status></Statuses></Row></Data>"));
	}

	@Test
	void linesEndInCrLfCrOrLfAndTheLastNeedsNone() throws Exception {
		String record = "MLA01," + HEAD + "1.0,00000000,1,201503010012,R0,0x1";
		// The records end in CR, then CRLF, followed by a blank CRLF line, a bad LF line and a
		// last record with no ending.
		ParserRun run = new ParserRun(new FileParserSensusEvent(), record + "\r" + record + "\r\n\r\nBAD\n" + record);
		assertEquals(3, run.documents.size());
		// BAD starts after two records and 5 line-ending bytes (1 + 2 + 2); the blank line is not
		// reported.
		assertTrue(run.summary.contains("invalid row at " + (2 * record.length() + 5) + ": "), run.summary);
		// RawData leaves out the line ending.
		assertTrue(run.documents.get(2).contains("<RawData>" + record + "</RawData>"));
	}
}
