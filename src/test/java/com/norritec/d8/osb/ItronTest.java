/*
 * Checks two parsers for namespaced XML. Each MeterException becomes a document in its own output
 * namespace and redeclares the prefixes it uses from its ancestors. Each ReadData becomes a
 * document followed by a copy of the request's RequestMetadata. Exports with the wrong element
 * names or namespace are rejected at position 0 with an empty saved row.
 */
package com.norritec.d8.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.d8.osb.common.MessageRepository;
import com.norritec.d8.osb.exception.FileParserException;
import com.norritec.d8.osb.itronxml.FileParserItronXML;

import org.junit.jupiter.api.Test;

class ItronTest {

	/**
	 * Prefix c is declared on the root but used only inside the first MeterException.
	 */
	private static final String EXCEPTIONS = "<ExceptionsArrived xmlns=\"urn:events\" xmlns:c=\"urn:common\"><input>"
			+ "<MeterExceptionCollection><MeterException Id=\"1\"><c:Meter>M1</c:Meter></MeterException>"
			+ "<MeterException Id=\"2\"><Code>43</Code></MeterException></MeterExceptionCollection></input>"
			+ "</ExceptionsArrived>";

	@Test
	void meterExceptionsRedeclareTheAncestorsPrefixes() throws Exception {
		ParserRun run = new ParserRun(new FileParserException(), EXCEPTIONS);
		assertEquals(2, run.documents.size());
		// The c declaration moves onto MeterException, and Id stays an attribute.
		assertTrue(run.documents.get(0).endsWith("<ITRONExceptionsDocument xmlns=\"http://xmlns.oracle.com/"
				+ "itronExceptions\"><Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId><MeterException"
				+ " xmlns:c=\"urn:common\" Id=\"1\"><Meter>M1</Meter></MeterException></ITRONExceptionsDocument>"),
				run.documents.get(0));
	}

	/**
	 * RequestMetadata comes before the collection in the input and is copied into each document.
	 */
	private static final String EXPORT = "<d:DataArrived xmlns:d=\"http://www.itron.com/ami/2008/10/data\">"
			+ "<d:input><d:RequestMetadata><d:RequestId>R-1</d:RequestId></d:RequestMetadata>"
			+ "<d:ReadDataCollection><d:ReadData><d:Meter>M1</d:Meter></d:ReadData>"
			+ "<d:ReadData><d:Meter>M2</d:Meter></d:ReadData></d:ReadDataCollection></d:input></d:DataArrived>";

	@Test
	void readDataCarriesTheRequestMetadata() throws Exception {
		ParserRun run = new ParserRun(new FileParserItronXML(), EXPORT);
		assertEquals(2, run.documents.size());
		// In the output, RequestMetadata follows ReadData.
		assertTrue(run.documents.get(1).endsWith("<ITRONExportDocument xmlns=\"http://xmlns.oracle.com/itronXML\">"
				+ "<Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId><ReadData><Meter>M2</Meter>"
				+ "</ReadData><RequestMetadata><RequestId>R-1</RequestId></RequestMetadata></ITRONExportDocument>"),
				run.documents.get(1));
		assertTrue(run.summary.startsWith("usage transactions: 2\n"), run.summary);
	}

	@Test
	void exportsOfTheWrongShapeAreRejected() throws Exception {
		// Three wrong shapes: input renamed to output, the root renamed, and ReadDataCollection
		// moved into another namespace.
		String[] wrong = { EXPORT.replace("d:input", "d:output"), EXPORT.replace("d:DataArrived", "d:Other"),
				EXPORT.replace("d:ReadDataCollection>", "e:ReadDataCollection>")
						.replace("<e:ReadDataCollection>", "<e:ReadDataCollection xmlns:e=\"urn:other\">") };
		for (String input : wrong) {
			ParserRun run = new ParserRun(new FileParserItronXML(), input);
			assertTrue(run.documents.isEmpty());
			// The message comes from MessageRepository and is reported at offset 0, before any
			// record.
			assertTrue(run.summary.contains("invalid row at 0: " + MessageRepository.payloadIncorrectFormat() + "\n"),
					run.summary);
			// The saved invalid row is empty.
			assertEquals(0, run.invalidRow(1).length);
		}
	}

	@Test
	void errorsOutsideARecordAreSavedOnceAndEndTheFile() throws Exception {
		ParserRun.checkErrorsOutsideRecords(FileParserException::new, EXCEPTIONS, "</MeterException>", "M1");
		// The closing tag is given with its prefix.
		ParserRun.checkErrorsOutsideRecords(FileParserItronXML::new, EXPORT, "</d:ReadData>", "M1");
	}
}
