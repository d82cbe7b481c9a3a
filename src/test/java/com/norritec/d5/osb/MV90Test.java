/*
 * Builds binary input from fixed 214-byte records and checks that each channel becomes one
 * document. Each record is 212 bytes of fields followed by a two-byte code. A customer record
 * (code 1) applies to the channel headers (code 2) after it. Code 101 and data (code 3) records
 * belong to the latest header, and a code 9999 trailer gives the expected count and creation time.
 * Each document embeds the uppercase hex of its source records, and a channel left unfinished or
 * under a failed customer record is saved instead.
 */
package com.norritec.d5.osb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.ParserRun;
import com.norritec.d5.osb.usage.FileParserMV90Usage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class MV90Test {

	/** A 214-byte record of ASCII fields, each given as width and value, and the record code. */
	private static byte[] record(int code, Object... fields) {
		ByteBuffer record = ByteBuffer.allocate(214);
		for (int i = 0; i < fields.length; i += 2) {
			// Left-justifies each value in its width with spaces; widths above 212 in total make
			// put throw BufferOverflowException.
			String value = String.format("%-" + fields[i] + "s", fields[i + 1]);
			record.put(value.getBytes(StandardCharsets.US_ASCII));
		}
		while (record.position() < 212) {
			record.put((byte) ' ');
		}
		return record.putShort((short) code).array();
	}

	/**
	 * After a 20-byte customer id, each value is a big-endian int, followed, when statuses is set,
	 * by a channel status of 5 and an interval status of 2.
	 */
	private static byte[] data(boolean statuses, int... values) {
		ByteBuffer record = ByteBuffer.allocate(214).put(String.format("%-20s", "CUST-1").getBytes());
		for (int value : values) {
			record.putInt(value);
			if (statuses) {
				record.putShort((short) 5).putShort((short) 2);
			}
		}
		// Bytes left unwritten before 212 stay zero, because allocate zero-fills the buffer.
		return record.position(212).putShort((short) 3).array();
	}

	private static byte[] join(byte[]... records) {
		ByteBuffer all = ByteBuffer.allocate(Arrays.stream(records).mapToInt(r -> r.length).sum());
		for (byte[] record : records) {
			all.put(record);
		}
		return all.array();
	}

	/**
	 * The widths sum to 202; the start field 0301150000 is expected back as TA_START
	 * 2015-03-01T00:00:00.
	 */
	private static final byte[] CUSTOMER = record(1, 20, "CUST-1", 20, "ACME", 75, "", 10, "0301150000", 71, "",
			6, "RATE7");
	/**
	 * Twenty-four values with statuses take 24 × 8 = 192 bytes, which fills a data record exactly:
	 * 20 + 192 = 212.
	 */
	private static final int[] SLOTS = new int[24];

	/**
	 * The status letter fills two one-byte fields, read back as CHANSTAT and INTSTAT; the two
	 * numeric fields are expected as DC_PMULT 0.5 and DC_POFFS 10.0.
	 */
	private static byte[] header(String id, String status) {
		return record(2, 20, "CUST-1", 14, id, 55, "", 1, status, 1, status, 41, "", 10, "0000050000", 10, "00100000");
	}

	/**
	 * Channel A is the customer, its header, a code 101 record, a full data record of zeros, and a
	 * record holding 7 followed by -1.
	 */
	private static final byte[] A = join(CUSTOMER, header("A", "Y"), record(101, 20, "CUST-1", 14, "A", 18, "", 1, "K",
			10, "0000001234"), data(true, SLOTS), data(true, 7, -1));
	/**
	 * Channel B has no customer record of its own and no statuses; the test expects A's customer
	 * record to carry over to it.
	 */
	private static final byte[] B = join(header("B", "N"), data(false, 100, -1));
	/**
	 * Its count and time come back as getTotalExpected 1 and a creation time of 2015-03-02
	 * 12:30:00.
	 */
	private static final byte[] TRAILER = record(9999, 20, "CUST-1", 10, "0000000001", 10, "6", 160, "", 12,
			"030215123000");

	@Test
	void eachChannelBecomesOneDocumentWithItsRawRecords() throws Exception {
		FileParserMV90Usage parser = new FileParserMV90Usage();
		ParserRun run = new ParserRun(parser, "SP-1", join(A, B, TRAILER), 0);
		assertEquals(2, run.documents.size());
		String a = run.documents.get(0);
		assertTrue(a.contains("<MV90_DATA xmlns=\"http://xmlns.oracle.com/MV90Usage\"><CUSTOMER_RECORD>"
				+ "<Origin>in.dat</Origin><ServProvExtRefId>SP-1</ServProvExtRefId><CM_CUSTID>CUST-1</CM_CUSTID>"
				+ "<CM_NAME>ACME</CM_NAME>"), a);
		assertTrue(a.contains("<TA_START>2015-03-01T00:00:00</TA_START><TA_STOP></TA_STOP>"));
		assertTrue(a.contains("<CM_RATE>RATE7</CM_RATE><CHANNEL_HEADER_RECORD><DC_CUSTID>CUST-1</DC_CUSTID>"
				+ "<DC_RECID>A</DC_RECID>"));
		assertTrue(a.contains("<CHANSTAT>Y</CHANSTAT><INTSTAT>Y</INTSTAT>"));
		assertTrue(a.contains("<DC_PMULT>0.5</DC_PMULT><DC_POFFS>10.0</DC_POFFS>"));
		assertTrue(a.contains("<DATA_TYPE></DATA_TYPE><CHANNEL_HEADER_RECORD_101><DC_CUSTID>CUST-1</DC_CUSTID>"
				+ "<DC_RECID>A</DC_RECID><DC_REGTYPE>K</DC_REGTYPE><NRSTRTMTR>0000001234</NRSTRTMTR>"
				+ "</CHANNEL_HEADER_RECORD_101><INTERVAL>"), a);
		// Raw 0 becomes 10.0, in line with value = raw × 0.5 + 10.0. Status 5 is binary 101 and
		// lists C0 and C2; status 2 is binary 10 and lists 1.
		assertTrue(a.contains("<INTERVAL><RECORDING><VALUE>10.0</VALUE><CHANNEL_STATUS><STATUS>5</STATUS>"
				+ "<STATUS>C0</STATUS><STATUS>C2</STATUS></CHANNEL_STATUS><INTERVAL_STATUS><STATUS>2</STATUS>"
				+ "<STATUS>1</STATUS></INTERVAL_STATUS></RECORDING>"));
		// The 24 zero values plus the 7 give 25 recordings; the -1 adds none.
		assertEquals(25, a.split("<RECORDING>").length - 1);
		// 7 × 0.5 + 10.0 = 13.5.
		assertTrue(a.contains("<VALUE>13.5</VALUE>"));
		assertTrue(a.endsWith("</CHANNEL_HEADER_RECORD><RawData>" + HexFormat.of().withUpperCase().formatHex(A)
				+ "</RawData></CUSTOMER_RECORD></MV90_DATA>"));

		String b = run.documents.get(1);
		assertTrue(b.contains("<DC_RECID>B</DC_RECID>"));
		// B has no code 101 record, so INTERVAL follows DATA_TYPE directly.
		assertTrue(b.contains("<DATA_TYPE></DATA_TYPE><INTERVAL>"), b);
		// 100 × 0.5 + 10.0 = 60.0, and with no statuses a recording holds only its value.
		assertTrue(b.contains("<INTERVAL><RECORDING><VALUE>60.0</VALUE></RECORDING></INTERVAL>"), b);
		// B's raw data starts with the customer record it inherited from A.
		assertTrue(b.contains("<RawData>" + HexFormat.of().withUpperCase().formatHex(join(CUSTOMER, B))
				+ "</RawData>"));

		assertEquals(1, parser.getTotalExpected());
		// Parsed in the default time zone, since this SimpleDateFormat has none set.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-03-02 12:30:00"),
				parser.getCreationDateTime());
		assertTrue(run.summary.startsWith("usage transactions: 2\n"), run.summary);
	}

	@Test
	void fileCutOffBeforeTheTrailerSavesTheUnfinishedChannel() throws Exception {
		// Without the trailer, B's channel is never finished.
		ParserRun run = new ParserRun(new FileParserMV90Usage(), "SP-1", join(A, B), 0);
		assertEquals(1, run.documents.size());
		// The reported position is the end of input, after A and B.
		assertTrue(run.summary.contains("invalid row at " + (A.length + B.length) + ": Invalid input record"),
				run.summary);
		// The saved row holds B together with the customer record it belongs to.
		assertArrayEquals(join(CUSTOMER, B), run.invalidRow(1));
	}

	@Test
	void channelWhoseCustomerRecordFailsIsSavedNotHandedOn() throws Exception {
		// The same customer, but with a start field the parser rejects and the rate left blank.
		byte[] customer = record(1, 20, "CUST-1", 20, "ACME", 75, "", 10, "1399150000");
		ParserRun run = new ParserRun(new FileParserMV90Usage(), "SP-1", join(customer, B, TRAILER), 0);
		assertTrue(run.documents.isEmpty());
		// The reported position is 428, the end of the second 214-byte record.
		assertTrue(run.summary.contains("invalid row at " + (2 * 214) + ": Invalid input record"), run.summary);
	}
}
