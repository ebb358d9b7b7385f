/*
 * Checks UtilTool against Robolectric's Android shadows: zipping a file; telling valid UTF-8 bytes
 * from invalid ones; repairing text whose UTF-8 bytes were read as Latin-1; reading the battery
 * percentage from the battery broadcast; and reading disk sizes in megabytes from StatFs figures
 * registered per directory.
 */
package com.garrivik.serverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UtilToolTest {

	@Test
	public void zipWritesTheFileIntoAZip() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File input = new File(dir, "relatorio.txt");
		FileOutputStream out = new FileOutputStream(input);
		out.write("conteudo".getBytes(StandardCharsets.UTF_8));
		out.close();
		File zip = new File(dir, "relatorio.zip");
		assertTrue(UtilTool.zip(input, zip));
		ZipFile file = new ZipFile(zip);
		ZipEntry entry = file.getEntry("relatorio.txt");
		assertEquals("conteudo", new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
		file.close();
		// A missing input makes zip return false rather than throw, even with the same target path
		// as before.
		assertFalse(UtilTool.zip(new File(dir, "nao-existe"), zip));
	}

	@Test
	public void utf8IsValidatedAndFixed() throws Exception {
		assertTrue(UtilTool.validUTF8("abc".getBytes(StandardCharsets.US_ASCII)));
		assertTrue(UtilTool.validUTF8("ação €".getBytes(StandardCharsets.UTF_8)));
		// A leading UTF-8 byte order mark still counts as valid.
		assertTrue(UtilTool.validUTF8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a' }));
		// A lead byte followed by plain ASCII is invalid, and so are a three-byte sequence cut off
		// at the end and the byte 0xFF, which never appears in UTF-8.
		assertFalse(UtilTool.validUTF8(new byte[] { (byte) 0xC3, '(' }));
		assertFalse(UtilTool.validUTF8(new byte[] { 'a', (byte) 0xE2, (byte) 0x82 }));
		assertFalse(UtilTool.validUTF8(new byte[] { (byte) 0xFF }));
		// Encoding as UTF-8 and decoding as ISO-8859-1 turns each accented letter into two
		// characters; fixEncoding must undo that and leave already correct text as it is.
		String misread = new String("ação".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		assertEquals("ação", UtilTool.fixEncoding(misread));
		assertEquals("ação", UtilTool.fixEncoding("ação"));
	}

	@Test
	public void batteryLevelComesFromTheBatteryIntent() {
		// The broadcast is sent sticky so the intent stays available afterwards; level 30 on a
		// scale of 200 gives 30 * 100 / 200 = 15 percent.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
		assertEquals(15, UtilTool.getBatteryLevel(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void diskFiguresComeFromStatFsInMegabytes() {
		// Block counts are whole megabytes at the shadow's block size, so each expected figure is
		// exact. registerStats takes total, free and available blocks. The asserts show that
		// totalMemory reads the root total, while the other three read the available blocks of
		// root, data and external storage.
		int blocksPerMb = 1048576 / ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 10 * blocksPerMb, 0, 2 * blocksPerMb);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 0, 0, 3 * blocksPerMb);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 4 * blocksPerMb);
		assertEquals(10, UtilTool.totalMemory());
		assertEquals(2, UtilTool.getMemoryRootDiskSpace());
		assertEquals(3, UtilTool.getMemoryAvaliableDiskSpace());
		assertEquals(4, UtilTool.getExternalAvaliableDiskSpace());
	}
}
