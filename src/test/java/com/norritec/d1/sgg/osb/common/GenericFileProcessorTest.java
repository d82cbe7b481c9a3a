/*
 * Runs GenericFileProcessor against a CSV parser and checks what it reports. The first test goes
 * through main, which takes a parser class name, an input path, an output directory and a service
 * provider. It writes each document and each invalid row as numbered files named after the input,
 * and prints a summary to standard output. The second test calls FileProcessorUtil's static
 * reporting methods from inside the per-document callback and checks that they land in that
 * processor's summary and error files. The third checks that a parser failure at end of input ends
 * the run and reports where it stopped.
 */
package com.norritec.d1.sgg.osb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.d1.sgg.osb.messageFlow.FileProcessorUtil;
import com.norritec.d7.osb.csv.FileParserCSV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericFileProcessorTest {

	/**
	 * End-to-end run through main, with the output read back from files and from captured standard
	 * output.
	 */
	@Test
	void mainWritesEachDocumentAndTheBadRecordAndSummarises(@TempDir Path dir) throws Exception {
		Path input = dir.resolve("gen.csv");
		// Its length is the byte offset of the row that follows it, since every character is
		// ASCII.
		String usage = "U,2024-01-01T00:00,2024-01-01T01:00,MTR-1,900,KWH,1.25:A\n";
		// The input is the usage line, an unknown "X,bad" record, an event, and a trailer
		// declaring two transactions.
		Files.writeString(input, usage + "X,bad\nE,2024-01-01T00:17,MTR-2,PowerOutage\nT,1704067200,2\n");
		Path output = dir.resolve("out");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because main prints its summary there rather than returning
		// it.
		System.setOut(new PrintStream(printed, true));
		try {
			GenericFileProcessor.main(new String[] { "com.norritec.dg.osb.csv.FileParserCSV", input.toString(),
					output.toString(), "SP-1" });
		} finally {
			// Restored in finally so that a failing main does not leave later tests printing into
			// the buffer.
			System.setOut(stdout);
		}
		String summary = printed.toString();
		assertTrue(summary.contains("usage transactions: 1\nevent transactions: 1\nexpected total: 2\n"), summary);
		// The bad row begins where the usage line ends, so its reported position is
		// usage.length().
		assertTrue(summary.contains("invalid row at " + usage.length() + ": java.lang.Exception: Invalid input record\n"), summary);
		assertTrue(summary.contains("results: event 1, IMD 1\n"), summary);
		// Output files are numbered from 1 in input order: usage first, then the event.
		assertTrue(Files.readString(output.resolve("gen.csv.1.xml")).contains("<DeviceId>MTR-1</DeviceId>"));
		assertTrue(Files.readString(output.resolve("gen.csv.2.xml")).contains("<Name>PowerOutage</Name>"));
		// The invalid row is written back with the platform line separator, not the "\n" it had in
		// the input.
		assertEquals("X,bad" + System.lineSeparator(), Files.readString(output.resolve("gen.csv.invalid-1")));
	}

	/**
	 * Checks that reports made through FileProcessorUtil during processing are collected by this
	 * processor.
	 */
	@Test
	void messageFlowReportsThroughFileProcessorUtil(@TempDir Path dir) throws Exception {
		GenericFileProcessor processor = new GenericFileProcessor("f.csv", null, dir.toFile());
		// Start position 0 and a single event line mean the callback, and each report inside it,
		// runs exactly once.
		processor.process(new com.norritec.dg.osb.csv.FileParserCSV(),
				new ByteArrayInputStream("E,t,MTR-2,Outage\n".getBytes(StandardCharsets.UTF_8)), 0, document -> {
					try {
						FileProcessorUtil.messageFlowErrorOccurredEvent(XmlObject.Factory.parse("<err>event</err>"));
						FileProcessorUtil.messageFlowErrorOccurredIMD(XmlObject.Factory.parse("<err>imd</err>"));
						FileProcessorUtil.messageFlowErrorOccurredPlain(XmlObject.Factory.parse("<err>plain</err>"));
					} catch (Exception ex) {
						throw new IllegalStateException(ex);
					}
					// The four-string form of an error report; the last assertion shows its first
					// two arguments as the first two lines of its own error file.
					FileProcessorUtil.MessageFlowErrorOccured("failed", "props", "service", "comment");
					FileProcessorUtil.MessageFlowAddTransactionCount(FileProcessorUtil.TRANSACTION_TYPE_USAGE, 3);
					FileProcessorUtil.MessageFlowAddTransactionCount(FileProcessorUtil.TRANSACTION_TYPE_EVENT, 4);
					FileProcessorUtil.messageFlowIncResultEvent(5);
					FileProcessorUtil.messageFlowIncResultIMD(6);
					FileProcessorUtil.messageFlowIncFilterEvent(7);
					FileProcessorUtil.messageFlowIncFilterIMD(8);
				});
		String summary = processor.getSummary();
		// Usage 3 comes only from the added count; event 5 is the parsed event line (1) plus the
		// added 4.
		assertTrue(summary.startsWith("usage transactions: 3\nevent transactions: 5\n"), summary);
		// The plain XML report and the four-string report both count as plain errors, which gives
		// 2.
		assertTrue(summary.contains("results: event 5, IMD 6\nfiltered: event 7, IMD 8\n"
				+ "errors: event 1, IMD 1, plain 2\n"), summary);
		// Error files share one sequence across kinds in call order: event is error-1, IMD
		// error-2, plain XML error-3 and the string form error-4.
		assertEquals("<err>imd</err>", Files.readString(dir.resolve("f.csv.error-2")));
		assertTrue(Files.readString(dir.resolve("f.csv.error-4")).startsWith("failed\nprops\n"));
	}

	@Test
	void parserExceptionEndsTheFileAtAResumablePosition() throws Exception {
		// A header line followed by a quote that is never closed, so the parser reaches end of
		// input inside the field.
		String input = "h1,h2\r\n\"unterminated\r\n";
		ParserRun run = new ParserRun(new FileParserCSV(), input);
		// The stop position equals the full input length, the point where the EOFException arose.
		assertTrue(run.summary.contains("stopped at position " + input.length() + ": java.io.EOFException"),
				run.summary);
		// Nothing before the failure was handed on as a document.
		assertTrue(run.documents.isEmpty());
	}
}
