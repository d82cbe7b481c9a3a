/*
 * Checks the generic adapter's three parsers. The CSV parser turns U lines into usage payloads
 * with value:status intervals and E lines into events, and it stops at the T trailer, which gives
 * the expected count and a creation time in epoch seconds; its start position is a byte offset.
 * The XML parser makes one document per initialMeasurementData, copies in its device's
 * identifiers, and counts records for its start position. The seeder parser passes each root child
 * through, replacing its origin and filling in the service provider. Saved invalid rows keep only
 * the enclosing elements and the failed text.
 */
package com.norritec.dg.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.dg.osb.csv.FileParserCSV;
import com.norritec.dg.osb.seeder.FileParserSeeder;
import com.norritec.dg.osb.xml.FileParserXML;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GenericAdapterTest {

	/**
	 * Two intervals: 1.25 with status A, and 1.30 with no status.
	 */
	private static final String USAGE = "U,2024-01-01T00:00,2024-01-01T01:00,MTR-001,900,KWH,1.25:A,1.30\n";
	/**
	 * bad is an invalid line, the trailer declares 2, and the E line after it is not read.
	 */
	private static final String CSV = USAGE + "bad\nE,2024-01-01T00:17,MTR-002,PowerOutage\nT,1704067200,2\n"
			+ "E,after,the,trailer\n";

	@Test
	void csvLinesBecomePayloadsUntilTheTrailer() throws Exception {
		FileParserCSV parser = new FileParserCSV();
		ParserRun run = new ParserRun(parser, CSV);
		assertEquals(2, run.documents.size());
		assertTrue(run.documents.get(0).contains("<Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId>"
				+ "<Usage><RecordType>U</RecordType>"));
		// The colon splits value from status, and without one no Status element is written.
		assertTrue(run.documents.get(0).contains("<Intervals><Interval><Value>1.25</Value><Status>A</Status>"
				+ "</Interval><Interval><Value>1.30</Value></Interval></Intervals>"));
		assertTrue(run.documents.get(1).contains("<Event><RecordType>E</RecordType><DateTime>2024-01-01T00:17"
				+ "</DateTime><DeviceId>MTR-002</DeviceId><Name>PowerOutage</Name></Event><RawData>E,"));
		assertEquals(2, parser.getTotalExpected());
		// The trailer's 1704067200 seconds times 1000.
		assertEquals(1704067200000L, parser.getCreationDateTime().getTime());
		// bad starts where the usage line ends.
		assertTrue(run.summary.contains("invalid row at " + USAGE.length() + ": "), run.summary);
	}

	@Test
	void csvResumesAtTheStartPosition() throws Exception {
		// Starts past the usage and bad lines, so only the event remains; null stands in the
		// service provider's place.
		ParserRun run = new ParserRun(new FileParserCSV(), null, CSV.getBytes(StandardCharsets.UTF_8),
				USAGE.length() + "bad\n".length());
		assertEquals(1, run.documents.size());
		assertTrue(run.documents.get(0).contains("<Name>PowerOutage</Name>"));
		// With no service provider, the element is left out rather than written empty.
		assertTrue(run.documents.get(0).contains("<Origin>in.dat</Origin><Event>"), "no service provider");
	}

	/**
	 * D-1 has two measurements and a headEnd; D-2 has one measurement and neither a headEnd nor an
	 * identifier number.
	 */
	private static final String XML = "<deviceList>"
			+ "<device><deviceId>D-1</deviceId><deviceIdentifierNumber>DIN-1</deviceIdentifierNumber>"
			+ "<headEnd>HE-A</headEnd><initialMeasurementDataList>"
			+ "<initialMeasurementData><preVEE><q>1.5</q></preVEE></initialMeasurementData>"
			+ "<initialMeasurementData><preVEE><q>2.5</q></preVEE></initialMeasurementData>"
			+ "</initialMeasurementDataList></device>"
			+ "<device><deviceId>D-2</deviceId><initialMeasurementDataList>"
			+ "<initialMeasurementData><preVEE><q>3.5</q></preVEE></initialMeasurementData>"
			+ "</initialMeasurementDataList></device></deviceList>";

	@Test
	void xmlMeasurementsCarryTheirDevice() throws Exception {
		ParserRun run = new ParserRun(new FileParserXML(), XML);
		assertEquals(3, run.documents.size());
		// The type D1IL, the origin as externalId and the device's identifier number go into
		// preVEE; headEnd becomes serviceProvider, and the device id goes into processData.
		assertTrue(run.documents.get(1).endsWith("<initialMeasurementData><preVEE><imdType>D1IL</imdType>"
				+ "<externalId>in.dat</externalId><dvcIdN>DIN-1</dvcIdN><q>2.5</q></preVEE>"
				+ "<serviceProvider>HE-A</serviceProvider><serviceProviderExternalId>SP-1</serviceProviderExternalId>"
				+ "<processData><deviceId>D-1</deviceId></processData></initialMeasurementData>"),
				run.documents.get(1));
		// D-2's measurement carries its own device, not D-1's.
		assertTrue(run.documents.get(2).contains("<processData><deviceId>D-2</deviceId></processData>"));
		assertTrue(run.summary.contains("usage transactions: 3\n"));
	}

	@Test
	void xmlResumesAfterTheRecordsBeforeTheStartPosition() throws Exception {
		// Start position 2 skips the first two measurements.
		ParserRun run = new ParserRun(new FileParserXML(), "SP-1", XML.getBytes(StandardCharsets.UTF_8), 2);
		assertEquals(2, run.documents.size());
		assertTrue(run.documents.get(0).contains("<dvcIdN>DIN-1</dvcIdN><q>2.5</q>"));
		// The final position counts records, 3 in all.
		assertTrue(run.summary.endsWith("final position: 3\n"), run.summary);
	}

	@Test
	void xmlDevicesEndAtTheirEndTagAndSavedRowsHoldTheTextOnce() throws Exception {
		// D-A has no measurements; D-B has a good one and one whose mcId is closed by a wrong tag.
		ParserRun xml = new ParserRun(new FileParserXML(), "<deviceList>"
				+ "<device><deviceId>D-A</deviceId><headEnd>HE-A</headEnd></device>"
				+ "<device><deviceId>D-B</deviceId><initialMeasurementDataList>"
				+ "<initialMeasurementData><preVEE><q>1</q></preVEE></initialMeasurementData>"
				+ "<initialMeasurementData><preVEE><mcId>MC-3</mc></preVEE></initialMeasurementData>"
				+ "</initialMeasurementDataList></device></deviceList>");
		assertEquals(1, xml.documents.size());
		// D-A's headEnd does not reach D-B's document.
		assertFalse(xml.documents.get(0).contains("serviceProvider>"), xml.documents.get(0));
		// The saved row has the device start and id, the failed measurement up to the mismatch,
		// and closing tags for the device and root; the good measurement and the list element are
		// left out.
		assertEquals("<deviceList><device><deviceId>D-B</deviceId><initialMeasurementData><preVEE><mcId>MC-3"
				+ "</device></deviceList>", new String(xml.invalidRow(1), StandardCharsets.UTF_8));

		// The dvcIdN element is closed by a wrong tag.
		ParserRun seeder = new ParserRun(new FileParserSeeder(),
				"<SGGIMDsEvents><D1-DeviceEventSeeder><dvcIdN>SN-300</dvcId></D1-DeviceEventSeeder></SGGIMDsEvents>");
		// The failed text appears once, closed only by the root tag.
		assertEquals("<SGGIMDsEvents><D1-DeviceEventSeeder><dvcIdN>SN-300</SGGIMDsEvents>",
				new String(seeder.invalidRow(1), StandardCharsets.UTF_8));
	}

	// the input's origins are dropped, also when empty or when their text comes in several parts
	private static final String SEEDER = "<SGGIMDsEvents>"
			+ "<D1-InitialLoadIMD><preVEE><externalId>old</externalId><dvc>M-1</dvc></preVEE></D1-InitialLoadIMD>"
			+ "<D1-DeviceEventSeeder><externalSenderId>HE-9</externalSenderId><name>Out</name>"
			+ "<externalSourceIdentifier>o&amp;ld</externalSourceIdentifier></D1-DeviceEventSeeder>"
			+ "<D1-DeviceEventSeeder><externalSourceIdentifier/><name>Back</name></D1-DeviceEventSeeder>"
			+ "</SGGIMDsEvents>";

	/**
	 * The origin written in each record is the file's own, whatever the input held there.
	 */
	@Test
	void seederRecordsTakeTheFilesOriginAndServiceProvider() throws Exception {
		ParserRun run = new ParserRun(new FileParserSeeder(), SEEDER);
		// The old externalId is dropped, the origin goes after the other preVEE content, and
		// serviceProviderExternalId is added. An existing externalSenderId is kept, and a missing
		// one becomes the service provider. Each document is compared from just after its XML
		// declaration.
		assertEquals(List.of("<SGGIMDsEvents><D1-InitialLoadIMD><preVEE><dvc>M-1</dvc><externalId>in.dat"
				+ "</externalId></preVEE><serviceProviderExternalId>SP-1</serviceProviderExternalId>"
				+ "</D1-InitialLoadIMD></SGGIMDsEvents>",
				"<SGGIMDsEvents><D1-DeviceEventSeeder><externalSenderId>HE-9</externalSenderId><name>Out</name>"
						+ "<externalSourceIdentifier>in.dat</externalSourceIdentifier></D1-DeviceEventSeeder>"
						+ "</SGGIMDsEvents>",
				"<SGGIMDsEvents><D1-DeviceEventSeeder><name>Back</name><externalSenderId>SP-1</externalSenderId>"
						+ "<externalSourceIdentifier>in.dat</externalSourceIdentifier></D1-DeviceEventSeeder>"
						+ "</SGGIMDsEvents>"),
				run.documents.stream().map(d -> d.substring(d.indexOf("?>") + 2)).collect(Collectors.toList()));
		// InitialLoadIMD counts as usage, and each DeviceEventSeeder as an event.
		assertTrue(run.summary.startsWith("usage transactions: 1\nevent transactions: 2\n"), run.summary);
	}

	@Test
	void errorsOutsideARecordAreSavedOnceAndEndTheFile() throws Exception {
		// Each closing tag ends one record.
		ParserRun.checkErrorsOutsideRecords(FileParserXML::new, XML, "</initialMeasurementData>", "1.5");
		ParserRun.checkErrorsOutsideRecords(FileParserSeeder::new, SEEDER, "</D1-InitialLoadIMD>", "M-1");
	}
}
