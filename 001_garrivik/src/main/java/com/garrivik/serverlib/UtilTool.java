/*
 * Static helpers for device status and files. They report free and total storage in megabytes from
 * StatFs, read the battery percentage from the sticky battery broadcast, compress one file into a
 * zip archive, and repair text whose UTF-8 bytes were read as Latin-1, checking the bytes with a
 * UTF-8 validator.
 */
package com.garrivik.serverlib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UtilTool {

	private static final int BUFFER = 2048;

	public static int totalMemory() {

		File path = Environment.getRootDirectory();

		StatFs statFs = new StatFs(path.getAbsolutePath());

		// The block count is widened to long before multiplying so the byte total cannot overflow
		// int. Dividing by 1048576 gives megabytes: 1000000 blocks of 4096 bytes gives 3906.
		@SuppressWarnings("deprecation")
		int Total = (int) (((long) statFs.getBlockCount() * statFs.getBlockSize()) / 1048576);

		return Total;
	}

	public static int getMemoryRootDiskSpace() {
		File path = Environment.getRootDirectory();

		StatFs statFs = new StatFs(path.getAbsolutePath());
		// Available Blocks * Size Of Each Block
		@SuppressWarnings("deprecation")
		int Free = (int) (((long) statFs.getAvailableBlocks() * statFs.getBlockSize())
				/ 1048576);

		// Clamps a negative result to zero.
		if (Free < 0) {
			Free = 0;
		}

		Log.d("UTIL", "FREE MEMORY DISK " + Free + " MB");

		return Free;
	}

	public static int getMemoryAvaliableDiskSpace() {
		File path = Environment.getDataDirectory();

		StatFs statFs = new StatFs(path.getAbsolutePath());
		// Available Blocks * Size Of Each Block
		@SuppressWarnings("deprecation")
		int Free = (int) (((long) statFs.getAvailableBlocks() * statFs.getBlockSize())
				/ 1048576);

		if (Free < 0) {
			Free = 0;
		}

		Log.d("UTIL", "FREE MEMORY DISK " + Free + " MB");

		return Free;
	}

	public static int getExternalAvaliableDiskSpace() {
		File path = Environment.getExternalStorageDirectory();

		StatFs statFs = new StatFs(path.getAbsolutePath());
		// Available Blocks * Size Of Each Block
		@SuppressWarnings("deprecation")
		int Free = (int) (((long) statFs.getAvailableBlocks() * statFs.getBlockSize())
				/ 1048576);

		if (Free < 0) {
			Free = 0;
		}

		Log.d("UTIL", "FREE MEMORY EXTERNAL " + Free + " MB");

		return Free;
	}

	public static int getBatteryLevel(Context mContext) {

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver only returns the last sticky battery broadcast, so nothing stays
		// registered.
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// A level of 45 on a scale of 100 gives 0.45 and so 45; the int cast truncates toward
		// zero.
		float batteryPct = level / (float) scale;

		Log.d("EXPO", "LEVEL >" + batteryPct);
		return (int) (batteryPct * 100);
	}

	/**
	 * Writes one zip entry named after the input file, copying in 2048-byte chunks. It returns
	 * true only when every step finishes, and false after printing any exception.
	 */
	public static boolean zip(File fileinput, File fileoutput) {

		boolean flag = false;

		try {

			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(fileoutput);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));

			byte data[] = new byte[BUFFER];

			Log.v("Compress", "Adding: " + fileinput);
			FileInputStream fi = new FileInputStream(fileinput);
			origin = new BufferedInputStream(fi, BUFFER);

			ZipEntry entry = new ZipEntry(fileinput.getName());
			out.putNextEntry(entry);

			int count;

			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();

			out.close();

			flag = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	public static String fixEncoding(String latin1) {
		try {
			// Latin-1 turns each char up to U+00FF into one byte, giving back the misread bytes.
			// For example, "Ã©" becomes C3 A9, which is valid UTF-8 and decodes to "é"; bytes that
			// are not valid UTF-8 leave the text unchanged.
			byte[] bytes = latin1.getBytes("ISO-8859-1");
			if (!UtilTool.validUTF8(bytes)) {
				return latin1;
			}

			/* Yes, it is valid utf-8, let's decode it */
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Impossible, throw unchecked
			throw new IllegalStateException("No Latin1 or UTF-8: "
					+ e.getMessage());
		}
	}

	public static boolean validUTF8(byte[] input) {
		int i = 0;
		// Check for BOM
		if (input.length >= 3 && (input[0] & 0xFF) == 0xEF
				&& (input[1] & 0xFF) == 0xBB & (input[2] & 0xFF) == 0xBF) {
			// A three-byte UTF-8 byte-order mark at the start is skipped.
			i = 3;
		}

		int end;
		for (int j = input.length; i < j; ++i) {
			// Bytes are sign-extended to int, but the masks read only the low bits. A lead byte
			// 110xxxxx needs one trailing byte, 1110xxxx needs two, and 11110xxx needs three, so
			// C3 A9 passes while C3 41 fails.
			int octet = input[i];
			if ((octet & 0x80) == 0) {
				continue; // ASCII
			}

			// Check for UTF-8 leading byte
			else if ((octet & 0xE0) == 0xC0) {
				end = i + 1;
			} else if ((octet & 0xF0) == 0xE0) {
				end = i + 2;
			} else if ((octet & 0xF8) == 0xF0) {
				end = i + 3;
			} else {
				// Not a valid leading byte
				return false;
			}

			// Each trailing byte must match 10xxxxxx, and running past the end of the array means
			// the sequence is cut short.
			while (i < end) {
				i++;
				if (i >= input.length) {
					// Truncated sequence
					return false;
				}
				octet = input[i];
				if ((octet & 0xC0) != 0x80) {
					// Not a valid trailing byte
					return false;
				}
			}
		}
		return true;
	}
}
