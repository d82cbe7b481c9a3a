package com.norritec.d1.sgg.osb.common;

import com.norritec.d1.sgg.osb.messageFlow.FileProcessorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.xmlbeans.XmlObject;

/**
 * The file processor: drives a parser over one input file, hands each document to a message flow,
 * keeps invalid rows in the output folder and counts what the message flow reports back through
 * FileProcessorUtil. main stands in for the service bus that hosts the adapters.
 */
public class GenericFileProcessor implements FileProcessor3 {

	private static final ThreadLocal<GenericFileProcessor> ON_THREAD = new ThreadLocal<GenericFileProcessor>();

	private final String origin;
	private final String serviceProviderExternalReferenceId;
	private final File outputFolder;

	private FileParser parser = null;
	private CountingInputStream input = null;
	private String failure = null;
	private final List<String> invalidRows = new ArrayList<String>();

	private int usageTransactions = 0;
	private int eventTransactions = 0;
	private int resultEvent = 0;
	private int resultIMD = 0;
	private int filterEvent = 0;
	private int filterIMD = 0;
	private int errorEvent = 0;
	private int errorIMD = 0;
	private int errorPlain = 0;

	public GenericFileProcessor(String origin, String serviceProviderExternalReferenceId, File outputFolder) {
		this.origin = origin;
		this.serviceProviderExternalReferenceId = serviceProviderExternalReferenceId;
		this.outputFolder = outputFolder;
	}

	/**
	 * Runs the parser over the input from the start position and passes each document to the
	 * message flow on this thread. An exception ends the file; the summary then names the position
	 * from which a rerun can start.
	 */
	public void process(FileParser parser, InputStream input, long startPosition, Consumer<InputStream> messageFlow) {
		ON_THREAD.set(this);
		this.parser = parser;
		this.input = new CountingInputStream(input);
		parser.setProcessor(this);
		parser.setInputStream(this.input);
		parser.setStartPosition(startPosition);
		try {
			while (true) {
				int savedRows = invalidRows.size();
				InputStream document = parser.getNextStream();
				if (document != null) {
					messageFlow.accept(document);
				} else if (invalidRows.size() == savedRows) {
					break;
				}
			}
		} catch (Exception ex) {
			failure = "stopped at position " + parser.getPosition() + ": " + ex;
		} finally {
			ON_THREAD.remove();
		}
	}

	@Override
	public String getOrigin() {
		return origin;
	}

	@Override
	public String getServiceProviderExternalReferenceId() {
		return serviceProviderExternalReferenceId;
	}

	@Override
	public long getCurrentInputPosition() {
		return input.getByteCount();
	}

	@Override
	public void saveInvalidRow(long position, byte[] portion, String message) {
		invalidRows.add("invalid row at " + position + ": " + message);
		write(origin + ".invalid-" + invalidRows.size(), portion == null ? new byte[0] : portion);
	}

	private void write(String name, byte[] content) {
		try {
			Files.write(new File(outputFolder, name).toPath(), content);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Saves an error the message flow reported, after it has been counted.
	 */
	private void error(String text) {
		write(origin + ".error-" + (errorEvent + errorIMD + errorPlain), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The processing summary: transaction counts of the parser plus those the message flow added,
	 * invalid rows, results, filtered records, errors and the final position.
	 */
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("usage transactions: ")
				.append(parser.getTransactionCount(TransactionType.USAGE) + usageTransactions).append('\n');
		sb.append("event transactions: ")
				.append(parser.getTransactionCount(TransactionType.EVENT) + eventTransactions).append('\n');
		sb.append("expected total: ").append(parser.getTotalExpected()).append('\n');
		if (parser instanceof FileParser2) {
			sb.append("creation date: ").append(((FileParser2) parser).getCreationDateTime()).append('\n');
		}
		for (String invalidRow : invalidRows) {
			sb.append(invalidRow).append('\n');
		}
		sb.append("results: event ").append(resultEvent).append(", IMD ").append(resultIMD).append('\n');
		sb.append("filtered: event ").append(filterEvent).append(", IMD ").append(filterIMD).append('\n');
		sb.append("errors: event ").append(errorEvent).append(", IMD ").append(errorIMD).append(", plain ")
				.append(errorPlain).append('\n');
		if (failure != null) {
			sb.append(failure).append('\n');
		}
		sb.append("final position: ").append(parser.getPosition()).append('\n');
		return sb.toString();
	}

	/**
	 * Starts the program: {@code <parser class> <input file> <output folder> [service provider id]
	 * [start position]}. The message flow writes each document to the output folder and reports it
	 * as one result.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: GenericFileProcessor <parser class> <input file> <output folder>"
					+ " [service provider id] [start position]");
			System.exit(2);
		}
		FileParser parser = (FileParser) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		File inputFile = new File(args[1]);
		File outputFolder = new File(args[2]);
		outputFolder.mkdirs();
		String serviceProvider = (args.length > 3 && !args[3].isEmpty()) ? args[3] : null;
		long startPosition = (args.length > 4) ? Long.parseLong(args[4]) : 0;

		GenericFileProcessor processor = new GenericFileProcessor(inputFile.getName(), serviceProvider, outputFolder);
		int[] documents = { 0 };
		try (InputStream input = new FileInputStream(inputFile)) {
			processor.process(parser, input, startPosition, document -> {
				try {
					processor.write(processor.origin + "." + (++documents[0]) + ".xml", document.readAllBytes());
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
				if (parser.getCurrentTransactionType() == TransactionType.USAGE) {
					FileProcessorUtil.messageFlowIncResultIMD(1);
				} else {
					FileProcessorUtil.messageFlowIncResultEvent(1);
				}
			});
		}
		System.out.print(processor.getSummary());
	}

	@Deprecated
	public static void MessageFlowErrorOccured(String errorMessage, String messageProperties,
			String businessServiceName, String serviceComments) {
		GenericFileProcessor processor = ON_THREAD.get();
		processor.errorPlain++;
		processor.error(errorMessage + "\n" + messageProperties + "\n" + businessServiceName + "\n"
				+ serviceComments + "\n");
	}

	@Deprecated
	public static void MessageFlowAddTransactionCount(int transactionType, int nTransactionsToAdd) {
		if (transactionType == FileProcessorUtil.TRANSACTION_TYPE_USAGE) {
			ON_THREAD.get().usageTransactions += nTransactionsToAdd;
		} else {
			ON_THREAD.get().eventTransactions += nTransactionsToAdd;
		}
	}

	public static void messageFlowErrorOccurredEventOnThread(XmlObject xmlObject) {
		ON_THREAD.get().errorEvent++;
		ON_THREAD.get().error(xmlObject.xmlText());
	}

	public static void messageFlowErrorOccurredIMDOnThread(XmlObject xmlObject) {
		ON_THREAD.get().errorIMD++;
		ON_THREAD.get().error(xmlObject.xmlText());
	}

	public static void messageFlowErrorOccurredPlainOnThread(XmlObject xmlObject) {
		ON_THREAD.get().errorPlain++;
		ON_THREAD.get().error(xmlObject.xmlText());
	}

	public static void messageFlowIncResultEventOnThread(int increment) {
		ON_THREAD.get().resultEvent += increment;
	}

	public static void messageFlowIncResultIMDOnThread(int increment) {
		ON_THREAD.get().resultIMD += increment;
	}

	public static void messageFlowIncFilterEventOnThread(int increment) {
		ON_THREAD.get().filterEvent += increment;
	}

	public static void messageFlowIncFilterIMDOnThread(int increment) {
		ON_THREAD.get().filterIMD += increment;
	}
}
