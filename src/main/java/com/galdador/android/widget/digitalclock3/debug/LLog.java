/*
 * Logging helpers for the clock widget. log and debug write to logcat at debug and warn level
 * under one fixed tag. record writes a timestamped message in one of two ways: it appends a line
 * to a file in the public Downloads directory, or it writes to logcat under the caller's tag. The
 * toDebug flag picks which, and each file line also carries the free space on external storage in
 * megabytes.
 */
package com.galdador.android.widget.digitalclock3.debug;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;

public class LLog {
	/**
	 * Selects record's output. It starts false and nothing here assigns it, so record goes to
	 * logcat unless this initial value is changed.
	 */
	private static boolean toDebug = false;

	static public void log(String msg) {
		Log.d("ClockWidget", msg);
	}

	static public void debug(String msg) {
		Log.w("ClockWidget", msg);
	}

	/**
	 * Name of the file record appends to inside the Downloads directory.
	 */
	static private String LogFileName = "Clock_log_ver38";

	static public void record(String TAG, String msg) {
		if (toDebug) {
			// Concatenating with "" turns the directory File into its path string, from which a
			// new File is built.
			File dir = new File(""
					+ Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
			// Both branches write the same file line. The else branch first calls mkdirs so the
			// file has a directory to be created in; if that fails, the FileWriter below throws
			// and the catch handles it.
			if (dir.exists() && dir.isDirectory()) {
				// re get available mem
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());

				// Free space is available blocks times block size. The cast to long comes before
				// the multiply to avoid int overflow: 1,000,000 blocks of 4096 bytes is
				// 4,096,000,000 bytes, beyond int range, and dividing by 1024*1024 gives 3906 MB.
				int avaBloock = stat.getAvailableBlocks();
				int blockSize = stat.getBlockSize();
				long mem = ((long) avaBloock * blockSize) / (1024 * 1024);
				// log time
				Calendar mCalendar = Calendar.getInstance();
				// Builds "yyyy/MM/dd AM|PM hh:mm:ss,SSS". MONTH is zero-based, so values below 9
				// (January to September) get a leading zero after adding 1. HOUR is the 12-hour
				// field 0 to 11, so noon prints as "PM 00". Milliseconds are padded to three
				// digits: 7 becomes "007" and 45 becomes "045".
				String time = Integer.toString(mCalendar.get(Calendar.YEAR))
						+ "/"
						+ ((mCalendar.get(Calendar.MONTH) < 9) ? "0"
								+ Integer.toString(mCalendar.get(Calendar.MONTH) + 1)
								: Integer.toString(mCalendar
										.get(Calendar.MONTH) + 1))
						+ "/"
						+ ((mCalendar.get(Calendar.DATE) < 10) ? "0"
								+ Integer.toString(mCalendar.get(Calendar.DATE))
								: Integer.toString(mCalendar.get(Calendar.DATE)))
						+ " "
						+ ((mCalendar.get(Calendar.AM_PM) == 1) ? "PM" : "AM")
						+ " "
						+ ((mCalendar.get(Calendar.HOUR) < 10) ? "0"
								+ Integer.toString(mCalendar.get(Calendar.HOUR))
								: Integer.toString(mCalendar
										.get(Calendar.HOUR)))
						+ ":"
						+ ((mCalendar.get(Calendar.MINUTE) < 10) ? "0"
								+ Integer.toString(mCalendar
										.get(Calendar.MINUTE))
								: Integer.toString(mCalendar
										.get(Calendar.MINUTE)))
						+ ":"
						+ ((mCalendar.get(Calendar.SECOND) < 10) ? "0"
								+ Integer.toString(mCalendar
										.get(Calendar.SECOND))
								: Integer.toString(mCalendar
										.get(Calendar.SECOND)))
						+ ","
						+ ((mCalendar.get(Calendar.MILLISECOND) < 100) ? ((mCalendar
								.get(Calendar.MILLISECOND) < 10) ? "00"
								+ Integer.toString(mCalendar
										.get(Calendar.MILLISECOND))
								: "0"
										+ Integer
												.toString(mCalendar
														.get(Calendar.MILLISECOND)))
								: Integer.toString(mCalendar
										.get(Calendar.MILLISECOND)));

				File file = new File(dir.toString() + "/" + LogFileName);
				try {
					// The true argument opens the file in append mode, so each call adds a line
					// instead of replacing the file.
					FileWriter fw = new FileWriter(file, true);
					PrintWriter pw = new PrintWriter(fw);
					// Line layout is time, tag, message, then free space in parentheses, e.g.
					// "2020/03/05 PM 01:02:03,045: TAG - msg (3906 MB)".
					pw.println(time + ": " + TAG + " - " + msg + " (" + mem
							+ " MB)");
					// Closing the PrintWriter flushes the line and closes the underlying
					// FileWriter.
					pw.close();
				} catch (Exception ex) {
					// A failure to open or write the file is only reported to logcat; it is not
					// passed to the caller.
					Log.d("DEBUG", "Read File Failed");
				}

			} else {
				// re get available mem
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				int avaBloock = stat.getAvailableBlocks();
				int blockSize = stat.getBlockSize();
				long mem = ((long) avaBloock * blockSize) / (1024 * 1024);

				dir.mkdirs();

				Calendar mCalendar = Calendar.getInstance();
				String time = Integer.toString(mCalendar.get(Calendar.YEAR))
						+ "/"
						+ ((mCalendar.get(Calendar.MONTH) < 9) ? "0"
								+ Integer.toString(mCalendar.get(Calendar.MONTH) + 1)
								: Integer.toString(mCalendar
										.get(Calendar.MONTH) + 1))
						+ "/"
						+ ((mCalendar.get(Calendar.DATE) < 10) ? "0"
								+ Integer.toString(mCalendar.get(Calendar.DATE))
								: Integer.toString(mCalendar.get(Calendar.DATE)))
						+ " "
						+ ((mCalendar.get(Calendar.AM_PM) == 1) ? "PM" : "AM")
						+ " "
						+ ((mCalendar.get(Calendar.HOUR) < 10) ? "0"
								+ Integer.toString(mCalendar.get(Calendar.HOUR))
								: Integer.toString(mCalendar
										.get(Calendar.HOUR)))
						+ ":"
						+ ((mCalendar.get(Calendar.MINUTE) < 10) ? "0"
								+ Integer.toString(mCalendar
										.get(Calendar.MINUTE))
								: Integer.toString(mCalendar
										.get(Calendar.MINUTE)))
						+ ":"
						+ ((mCalendar.get(Calendar.SECOND) < 10) ? "0"
								+ Integer.toString(mCalendar
										.get(Calendar.SECOND))
								: Integer.toString(mCalendar
										.get(Calendar.SECOND)))
						+ ","
						+ ((mCalendar.get(Calendar.MILLISECOND) < 100) ? ((mCalendar
								.get(Calendar.MILLISECOND) < 10) ? "00"
								+ Integer.toString(mCalendar
										.get(Calendar.MILLISECOND))
								: "0"
										+ Integer
												.toString(mCalendar
														.get(Calendar.MILLISECOND)))
								: Integer.toString(mCalendar
										.get(Calendar.MILLISECOND)));

				File file = new File(dir.toString() + "/" + LogFileName);
				try {
					FileWriter fw = new FileWriter(file, true);
					PrintWriter pw = new PrintWriter(fw);
					pw.println(time + ": " + TAG + " - " + msg + " (" + mem
							+ " MB)");
					pw.close();
				} catch (Exception ex) {
					Log.d("DEBUG", "Read File Failed");
				}
			}
		} else {
			// With file logging off, the same timestamp format is used but without the free-space
			// figure. The message goes to logcat at debug level under the caller's tag, not the
			// fixed widget tag.
			Calendar mCalendar = Calendar.getInstance();
			String time = Integer.toString(mCalendar.get(Calendar.YEAR))
					+ "/"
					+ ((mCalendar.get(Calendar.MONTH) < 9) ? "0"
							+ Integer.toString(mCalendar.get(Calendar.MONTH) + 1)
							: Integer.toString(mCalendar.get(Calendar.MONTH) + 1))
					+ "/"
					+ ((mCalendar.get(Calendar.DATE) < 10) ? "0"
							+ Integer.toString(mCalendar.get(Calendar.DATE))
							: Integer.toString(mCalendar.get(Calendar.DATE)))
					+ " "
					+ ((mCalendar.get(Calendar.AM_PM) == 1) ? "PM" : "AM")
					+ " "
					+ ((mCalendar.get(Calendar.HOUR) < 10) ? "0"
							+ Integer.toString(mCalendar.get(Calendar.HOUR))
							: Integer
									.toString(mCalendar.get(Calendar.HOUR)))
					+ ":"
					+ ((mCalendar.get(Calendar.MINUTE) < 10) ? "0"
							+ Integer.toString(mCalendar.get(Calendar.MINUTE))
							: Integer.toString(mCalendar
									.get(Calendar.MINUTE)))
					+ ":"
					+ ((mCalendar.get(Calendar.SECOND) < 10) ? "0"
							+ Integer.toString(mCalendar.get(Calendar.SECOND))
							: Integer.toString(mCalendar
									.get(Calendar.SECOND)))
					+ ","
					+ ((mCalendar.get(Calendar.MILLISECOND) < 100) ? ((mCalendar
							.get(Calendar.MILLISECOND) < 10) ? "00"
							+ Integer.toString(mCalendar
									.get(Calendar.MILLISECOND)) : "0"
							+ Integer.toString(mCalendar
									.get(Calendar.MILLISECOND)))
							: Integer.toString(mCalendar
									.get(Calendar.MILLISECOND)));
			Log.d(TAG, time + " - " + msg);
		}
	}

}
