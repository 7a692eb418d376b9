/*
 * Writes timestamped log lines to an appended file in the app's files directory, and also to
 * logcat when shouldLog is set. initialize must run first: it trims an oversized file down to its
 * most recent 5 MB, opens the writer that every log call uses, and stores the context that
 * getLogFromBeginning needs. Each line is flushed right away, so the file stays readable while the
 * app runs.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Timestamp;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.util.Util;

public final class Logger {
	private static String getPathToLogFile(Context context) {
		return Util.combinePaths(context.getFilesDir().getAbsolutePath(), LOG_FILE_NAME);
	}

	private static String getPathToTempLogFile(Context context) {
		return Util.combinePaths(context.getFilesDir().getAbsolutePath(), TEMP_LOG_FILE_NAME);
	}

	/**
	 * Keeps only the newest MAX_LOG_FILE_SIZE bytes. For a 6 MB file, the first 1,048,576 bytes
	 * are skipped, and the remaining 5,242,880 bytes are copied to the temp file, which then
	 * replaces the log.
	 */
	private static void ensureLogFileIsNotTooBig(Context context) {
		File logFile = new File(getPathToLogFile(context));
		if (!logFile.exists()) {
			return;
		}

		if (logFile.length() > MAX_LOG_FILE_SIZE) {
			InputStream inputStream;

			try {
				inputStream = new FileInputStream(getPathToLogFile(context));
			} catch (final FileNotFoundException e) {
				Log.d(LOG_TAG, "output log file not found");
				return;
			}

			// skip all but the last n bytes of the log file
			long offset = logFile.length() - MAX_LOG_FILE_SIZE;
			try {
				for (long i = 0; i < offset; i++) {
					inputStream.read();
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "failed to skip bytes from beginning of log file");
			}

			OutputStream tempOutputStream = null;
			try {
				tempOutputStream = new FileOutputStream(getPathToTempLogFile(context));
				IOUtils.copy(inputStream, tempOutputStream);
				tempOutputStream.close();
				inputStream.close();
				// delete the current log file
				new File(getPathToLogFile(context)).delete();
				// replace it with the temp file
				Files.move(new File(getPathToTempLogFile(context)), new File(getPathToLogFile(context)));
			} catch (IOException e) {
				Log.d(LOG_TAG, "failed to swap temp file for real file");
			} finally {
				// a failed copy leaves neither stream open
				IOUtils.closeQuietly(tempOutputStream);
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	private static final String LOG_FILE_NAME              = "android-appsheet.log";
	private static final String TEMP_LOG_FILE_NAME         = "android-appsheet-temp.log";
	public static final  String LOG_TAG                    = "android-appsheet";
	private static final String STARTUP_DELIMITER          = "**** application is starting ****";

	// 5 MB
	private static final int    MAX_LOG_FILE_SIZE          = 5120 * 1024;
	
	/**
	 * When false, messages go only to the file, and nothing is written to logcat.
	 */
	private static        boolean            shouldLog           = false;
	private static        OutputStreamWriter logWriter           = null;
	private static        Context            context             = null;

	private Logger() {
	}

	/**
	 * Throws FileNotFoundException when the log file cannot be opened. In that case, logWriter and
	 * context are left as they were.
	 */
	public static void initialize(Context context) throws FileNotFoundException {
		ensureLogFileIsNotTooBig(context);

		// append so earlier sessions stay in the log
		OutputStream logOutputStream = new FileOutputStream(getPathToLogFile(context), true);

		logWriter = new OutputStreamWriter(logOutputStream);

		Logger.context = context;
	}

	public static void logStartupDelimiter() {
		if (shouldLog) {
			Log.d(LOG_TAG, STARTUP_DELIMITER);
		}

		logToFile("\n" + STARTUP_DELIMITER + "\n");
	}

	public static void logDebug(final String error) {
		if (shouldLog) {
			Log.d(LOG_TAG, error);
		}

		logToFile(error);
	}

	/**
	 * The exception is written as two timestamped entries in the file, the message and then the
	 * full stack trace.
	 */
	public static void logDebugException(final String message, final Throwable e) {
		if (shouldLog) {
			Log.d(LOG_TAG, message + "\n" + e.getMessage());
			Log.d(LOG_TAG, Util.getStackTrace(e));
		}
		
		logToFile(message, e);
	}


	/**
	 * Timestamp.toString gives the local date and time with fractional seconds, for example
	 * [2000-01-01 12:00:00.0].
	 */
	private static String getTimestamp() {
        long time = System.currentTimeMillis();
        Timestamp ts = new Timestamp(time);
		return "[" + ts.toString() + "]";
	}

	private static void logToFile(final String error) {
		try {
			// logWriter is dereferenced here, so this works only after initialize has set it.
			logWriter.write(getTimestamp() + " " + error + "\n");
			flushLogFile();
		} catch (final IOException e) {
			Log.d(LOG_TAG, "failed to write to log file...");
		}
	}

	private static void logToFile(final String message, final Throwable t) {
		logToFile(message);
		logToFile(Util.getStackTrace(t));
		flushLogFile();
	}

	public static void flushLogFile() {
		try {
			logWriter.flush();
		} catch (final IOException e) {
			Log.d(LOG_TAG, "failed to flush log file");
		}
	}

	/**
	 * Flushing first means that lines still buffered in the writer appear in the text that is read
	 * back.
	 */
	public static String getLogFromBeginning() throws IOException {
		flushLogFile();

		InputStream logFileInputStream = new FileInputStream(getPathToLogFile(context));
		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(logFileInputStream, writer);
		} finally {
			logFileInputStream.close();
		}
		return writer.toString();
	}
}
