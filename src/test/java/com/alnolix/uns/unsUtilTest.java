/*
 * Builds UNS files in memory with buildUns and checks unsUtil's header parsing, validation and
 * splitting against them. Because buildUns lays out the tag, CRC, count, entry table and sub-files
 * itself, the tests know every offset they assert. The split test compares unsUtil's output byte
 * for byte with buildUns of the kept sub-files, so the two must agree on the whole layout. The
 * second test corrupts single bytes or passes bad sizes and checks each error code.
 */
package com.alnolix.uns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alnolix.btprotocol.comm.api.CRC16;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class unsUtilTest {

	/** Sub-file: a 16-byte tag, then bytes of its own. */
	private static byte[] subFile(String tag, int size) {
		// From byte 16 on, each byte is the tag's first character plus its index, so sub-files
		// with different tags differ; the tag then overwrites the start, and the rest of the first
		// 16 bytes stays zero.
		byte[] f = new byte[size];
		for (int i = 16; i < size; i++) {
			f[i] = (byte) (tag.charAt(0) + i);
		}
		System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, f, 0, tag.length());
		return f;
	}

	/**
	 * UNS layout: tag with "-UNS" at 0, CRC16 of 18..end at 16 (little-endian), count at 18,
	 * 32-byte entries from 128 (offset, length little-endian), then the sub-files.
	 */
	static byte[] buildUns(byte[]... subs) {
		// For sub-files of 300, 500 and 200 bytes, the total is 128 + 96 + 1000 = 1224.
		int total = 128 + 32 * subs.length;
		for (byte[] s : subs) {
			total += s.length;
		}
		byte[] uns = new byte[total];
		System.arraycopy("RP450-UNS".getBytes(StandardCharsets.US_ASCII), 0, uns, 0, 9);
		uns[18] = (byte) subs.length;
		// The first sub-file starts right after the entry table, at 224 when there are three
		// entries.
		int pos = 128 + 32 * subs.length;
		for (int k = 0; k < subs.length; k++) {
			int entry = 128 + 32 * k;
			for (int b = 0; b < 4; b++) {
				// Offset and length are each written as 4 little-endian bytes; the other 24 bytes
				// of each entry stay zero.
				uns[entry + b] = (byte) (pos >> (8 * b));
				uns[entry + 4 + b] = (byte) (subs[k].length >> (8 * b));
			}
			System.arraycopy(subs[k], 0, uns, pos, subs[k].length);
			pos += subs[k].length;
		}
		// The CRC is computed last over bytes 18 to the end, so the count, entries and sub-files
		// are all covered, while the tag is not.
		short crc = new CRC16().getCrc(Arrays.copyOfRange(uns, 18, total));
		uns[16] = (byte) crc;
		uns[17] = (byte) (crc >> 8);
		return uns;
	}

	@Test
	public void buildCheckAndSplitAUnsFile() throws Exception {
		byte[] ctrl = subFile("CTRL", 300);
		byte[] user = subFile("USER", 500);
		byte[] par = subFile("PAR", 200);
		byte[] uns = buildUns(ctrl, user, par);
		File path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw.uns");
		Files.write(path.toPath(), uns);

		unsUtil util = new unsUtil();
		assertEquals(result.SUCCESS, util.unsUtil_CheckValid(path.getPath()));
		assertEquals(3, util.unsUtil_GetSubFileCount(path.getPath()));
		UNS_EntireFileInfo whole = util.unsUtil_GetEntireFileHeader(path.getPath());
		assertEquals("RP450-UNS", whole.tag);
		assertEquals(3, whole.subFileCount);
		UNS_SubFileInfo second = util.unsUtil_GetSubFileHeader(path.getPath(), 1);
		// 128 + 96 + 300 = 524: the header, three entries, and the first sub-file before this one.
		assertEquals(128 + 96 + 300, second.offset);
		assertEquals(500, second.length);
		assertEquals("USER", second.tag);
		assertEquals("PAR", util.unsUtil_GetSubFileVersionInfo(path.getPath(), 2).tag);

		// keep sub-files 0 and 2: a valid UNS file with the same bytes as one built from them
		long set = util.unsUtil_UNSFileRuleIndexSetAdd(util.unsUtil_UNSFileRuleIndexSetAdd(0, 0), 2);
		byte[] out = new byte[uns.length];
		// The returned value is the length of the new file written into out.
		int len = util.unsUtil_CreateNewUNSFileFromOtherOne(uns, uns.length, out, out.length, set);
		util.unsUtil_UNSFileRuleIndexSetRelease(set);
		byte[] split = Arrays.copyOf(out, len);
		assertArrayEquals(buildUns(ctrl, par), split);
		assertEquals(result.SUCCESS, util.unsUtil_CheckValid(split, split.length));
	}

	@Test
	public void brokenFilesAndBadArgumentsAreRefused() throws Exception {
		unsUtil util = new unsUtil();
		byte[] uns = buildUns(subFile("CTRL", 100), subFile("USER", 100));
		assertEquals(result.ERROR_UNS_FILE_PATH, util.unsUtil_CheckValid("/no/such/file.uns"));
		assertEquals(result.ERROR_UNS_FILE_PATH, util.unsUtil_GetSubFileCount("/no/such/file.uns"));

		byte[] corrupt = uns.clone();
		// Byte 200 falls inside the first sub-file, at 192 to 291, which the CRC covers.
		corrupt[200] ^= 1;
		assertEquals(result.ERROR_UNS_FILE_CRC, util.unsUtil_CheckValid(corrupt, corrupt.length));
		byte[] untagged = uns.clone();
		// Byte 5 is the '-' of "-UNS". The CRC does not cover bytes 0 to 17, so this shows up as a
		// format error, not a CRC error.
		untagged[5] = 'X';
		assertEquals(result.ERROR_UNS_FILE_FORMAT, util.unsUtil_CheckValid(untagged, untagged.length));
		// A length of 100, shorter than the 128-byte header, is refused as a format error.
		assertEquals(result.ERROR_UNS_FILE_FORMAT, util.unsUtil_CheckValid(uns, 100));
		// Index 2 is past the two sub-files, and the header returned for it has a null tag.
		assertEquals(null, util.unsUtil_GetSubFileHeader(uns, uns.length, 2).tag);

		byte[] small = new byte[200];
		assertEquals(result.ERROR_UNS_BUFFER_SIZE, util.unsUtil_CreateNewUNSFileFromOtherOne(uns, uns.length, small, small.length, 3));
		// The corrupt input gets the CRC error even with the small buffer, so the CRC check comes
		// before the buffer size check.
		assertEquals(result.ERROR_UNS_FILE_CRC, util.unsUtil_CreateNewUNSFileFromOtherOne(corrupt, corrupt.length, small, small.length, 3));
	}
}
