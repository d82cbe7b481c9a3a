/*
 * Checks two parsers for a batch XML format in which each event history and each usage result
 * becomes one document carrying the batch ID and IDENTITY. Event parsing can resume after a given
 * number of records. A broken usage result is saved together with the batch elements before it,
 * and a batch with no results yields nothing invalid.
 */
package com.norritec.d4.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.d4.osb.event.FileParserEchEvent;
import com.norritec.d4.osb.usage.FileParserEchUsage;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EchelonTest {

	/**
	 * The escaped ampersand in ID checks that the copied batch ID stays escaped in the output.
	 */
	private static final String EVENTS = "<RETURNS><APIPAYLOAD><BATCH><ID>B&amp;1001</ID><IDENTITY>ID-7</IDENTITY>"
			+ "<EVENTHISTORYLIST><EVENTHISTORY><M>M1</M></EVENTHISTORY><EVENTHISTORY><M>M2</M></EVENTHISTORY>"
			+ "<EVENTHISTORY><M>M3</M></EVENTHISTORY></EVENTHISTORYLIST></BATCH></APIPAYLOAD></RETURNS>";

	@Test
	void eventHistoriesCarryTheBatchAndResumeAfterNRecords() throws Exception {
		ParserRun run = new ParserRun(new FileParserEchEvent(), EVENTS);
		assertEquals(3, run.documents.size());
		// BATCHID and BATCHIDENTITY follow Origin and the service provider and come before the
		// record itself.
		assertTrue(run.documents.get(0).endsWith("<DeviceEvents xmlns=\"http://xmlns.oracle.com/EchelonEvent\">"
				+ "<DeviceEvent><Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId>"
				+ "<BATCHID>B&amp;1001</BATCHID><BATCHIDENTITY>ID-7</BATCHIDENTITY><EVENTHISTORY><M>M1</M>"
				+ "</EVENTHISTORY></DeviceEvent></DeviceEvents>"), run.documents.get(0));
		assertTrue(run.summary.startsWith("usage transactions: 0\nevent transactions: 3\n"), run.summary);

		// Start position 2 skips M1 and M2, which leaves only M3.
		ParserRun resumed = new ParserRun(new FileParserEchEvent(), null, EVENTS.getBytes(StandardCharsets.UTF_8), 2);
		assertEquals(1, resumed.documents.size());
		assertTrue(resumed.documents.get(0).contains("<M>M3</M>"));
	}

	@Test
	void resultsBecomeMeterReadsAndAnInvalidRowKeepsAWholeHeader() throws Exception {
		// The second RESULT holds an unclosed x element, so it fails.
		ParserRun run = new ParserRun(new FileParserEchUsage(), "<RETURNS><APIPAYLOAD><BATCH><ID>B&amp;2</ID>"
				+ "<IDENTITY>ID-8</IDENTITY><RESULTS><RESULT><V>1.5</V></RESULT><RESULT><V><x></V></RESULT>"
				+ "</RESULTS></BATCH></APIPAYLOAD></RETURNS>");
		assertEquals(1, run.documents.size());
		assertTrue(run.documents.get(0).endsWith("<MeterReads xmlns=\"http://xmlns.oracle.com/EchelonUsage\">"
				+ "<MeterRead><Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId><BATCHID>B&amp;2"
				+ "</BATCHID><BATCHIDENTITY>ID-8</BATCHIDENTITY><RESULT><V>1.5</V></RESULT></MeterRead>"
				+ "</MeterReads>"), run.documents.get(0));
		String saved = new String(run.invalidRow(1), StandardCharsets.UTF_8);
		// The saved row keeps the batch's opening elements and the escaped ID ahead of the failed
		// result.
		assertTrue(saved.contains("<BATCH><ID>B&amp;2</ID><IDENTITY>ID-8</IDENTITY><RESULTS><RESULT><V><x"), saved);
	}

	@Test
	void errorsOutsideARecordAreSavedOnceAndEndTheFile() throws Exception {
		ParserRun.checkErrorsOutsideRecords(FileParserEchEvent::new, EVENTS, "</EVENTHISTORY>", "M1");
		// A usage batch without IDENTITY and with two results.
		String usage = "<RETURNS><APIPAYLOAD><BATCH><ID>B2</ID><RESULTS><RESULT><V>1.5</V></RESULT>"
				+ "<RESULT><V>2.5</V></RESULT></RESULTS></BATCH></APIPAYLOAD></RETURNS>";
		ParserRun.checkErrorsOutsideRecords(FileParserEchUsage::new, usage, "</RESULT>", "1.5");
		// a batch without RESULTS holds no records and nothing invalid
		ParserRun empty = new ParserRun(new FileParserEchUsage(), usage.replaceAll("<RESULTS>.*</RESULTS>", ""));
		// Removing RESULTS leaves a batch with no records, and that is not reported as an invalid
		// row.
		assertFalse(empty.summary.contains("invalid row"), empty.summary);
	}
}
