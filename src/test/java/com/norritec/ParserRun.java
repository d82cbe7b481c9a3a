package com.norritec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.GenericFileProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Runs a parser over an input through GenericFileProcessor.process and keeps the documents its
 * message flow received.
 */
public final class ParserRun {

	public final List<String> documents = new ArrayList<String>();
	public final Path output;
	public final String summary;

	public ParserRun(FileParser parser, String serviceProvider, byte[] input, long startPosition) throws IOException {
		output = Files.createTempDirectory("parser-run");
		GenericFileProcessor processor = new GenericFileProcessor("in.dat", serviceProvider, output.toFile());
		processor.process(parser, new ByteArrayInputStream(input), startPosition, document -> {
			try {
				documents.add(new String(document.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		});
		summary = processor.getSummary();
	}

	public ParserRun(FileParser parser, String input) throws IOException {
		this(parser, "SP-1", input.getBytes(StandardCharsets.UTF_8), 0);
	}

	/**
	 * @return the bytes of the n-th invalid row the processor saved
	 */
	public byte[] invalidRow(int n) throws IOException {
		return Files.readAllBytes(output.resolve("in.dat.invalid-" + n));
	}

	/**
	 * Runs an XML parser over three inputs that fail outside a record: a malformed prolog is saved
	 * as an invalid row, a start position past the last record ends the file, and a row saved
	 * after the first record, which ends with firstEnd, no longer holds that record's firstText.
	 */
	public static void checkErrorsOutsideRecords(Supplier<FileParser> parser, String input, String firstEnd,
			String firstText) throws Exception {
		ParserRun prolog = new ParserRun(parser.get(), "<?xml versio=\"1.0\"?><a/>");
		assertTrue(prolog.summary.contains("invalid row at 0: "), prolog.summary);
		assertFalse(prolog.summary.contains("stopped"), prolog.summary);

		byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
		ParserRun past = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> new ParserRun(parser.get(), null, bytes, 9));
		assertTrue(past.documents.isEmpty());
		assertFalse(past.summary.contains("invalid row") || past.summary.contains("stopped"), past.summary);

		int end = input.indexOf(firstEnd) + firstEnd.length();
		ParserRun between = new ParserRun(parser.get(), input.substring(0, end) + "<bad></x>" + input.substring(end));
		assertEquals(1, between.documents.size(), between.summary);
		String saved = new String(between.invalidRow(1), StandardCharsets.UTF_8);
		assertFalse(saved.contains(firstText), saved);
	}
}
