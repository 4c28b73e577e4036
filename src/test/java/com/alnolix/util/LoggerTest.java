/*
 * Checks the communication debug switches. The log control from CommunicationManagerBase sets an
 * output directory and a level bit mask, and CSettingFactory.F2FCreate is called only to produce a
 * driver log line to look for. At level 0 no file is written; bit 1 sends text logs to files and
 * bit 4 writes binary dumps through Logger. LogFile writes to external storage even with the level
 * back at 0.
 */
package com.alnolix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alnolix.audiodriver.comm.setting.CSettingFactory;
import com.alnolix.emv.comm.api.CommunicationManagerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void debugLevelSendsDriverLogsAndDumpsToFiles() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "commdebug");
		ICommDebug debug = CommunicationManagerBase.getLogCtrl();
		assertTrue(debug.setDebugOutputDir(dir.getPath()));
		assertEquals(dir.getAbsolutePath(), debug.getCurrentDebugOutputDir());

		// level 0: nothing is written
		debug.setDebugLevel(0);
		// The call is used only for the log line it emits.
		CSettingFactory.F2FCreate(null);
		assertFalse(new File(dir, "I-CSettingFactory.txt").exists());

		// 1: text logs to files, 4: binary dumps
		debug.setDebugLevel(1 | 4);
		// Bits 1 and 4 combine to 5.
		assertEquals(5, debug.getCurrentDebugLevel());
		CSettingFactory.F2FCreate(null);
		String text = new String(Files.readAllBytes(new File(dir, "I-CSettingFactory.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("] : F2FCreate path = com/alnolix/audiodriver/comm/setting/CommParams.xml"));
		Logger.shareInstance().writeLog("samples.pcm", new short[] { 1, -2 });
		// Shorts are written little-endian: 1 becomes 01 00 and -2 becomes FE FF.
		assertArrayEquals(new byte[] { 1, 0, (byte) 0xFE, (byte) 0xFF },
				Files.readAllBytes(new File(dir, "samples.pcm").toPath()));
		// The level goes back to 0 before the LogFile check, which still writes.
		debug.setDebugLevel(0);

		// LogFile writes under external storage in LogOfSwipJar
		LogFile.writeLog("test.txt", "TAG", "hello");
		File swip = new File(Environment.getExternalStorageDirectory(), "LogOfSwipJar/test.txt");
		// Each line is the tag in brackets, " : ", the message and CRLF.
		assertEquals("[TAG] : hello\r\n", new String(Files.readAllBytes(swip.toPath()), StandardCharsets.UTF_8));
	}
}
