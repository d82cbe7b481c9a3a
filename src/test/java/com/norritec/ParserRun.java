package com.norritec;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.GenericFileProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
}
