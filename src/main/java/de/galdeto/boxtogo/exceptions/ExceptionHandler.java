/*
 * Process-wide handler for uncaught exceptions. At most once per minute it appends the stack trace
 * to a file and posts it with device info to a server. It then always passes the exception on to
 * the handler that was the default when this one was built.
 */
package de.galdeto.boxtogo.exceptions;

import android.content.Context;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Context	context;
	private String  filename;
	private String directory;
	private String url;

	public ExceptionHandler(Context context, String directory, String filename, String url) {
		this.context = context;
		this.directory = directory;
		this.filename = filename;
		this.url = url;

		// Read at construction, so this object must be created before it is installed as the
		// default handler, or it would delegate to itself.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		long lastTime = SettingsDatabase.getInstance().getLong(context.getContentResolver(), 0, "lastexception", 0);
		long now = Calendar.getInstance().getTimeInMillis();

		// The last report time is kept in SettingsDatabase, not in memory, so the 60000 ms limit
		// holds across restarts; a crash 30 s after the last report is passed on without being
		// written or sent.
		if (now - lastTime > 60000) {

			SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "lastexception", now);
			String date = DateFormat.format("yyyy-MM-dd_kk-mm-ss", new GregorianCalendar().getTime()).toString();

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			String stacktrace = sw.toString();
			pw.close();

			String detailMessage = e.getMessage();

			if (filename != null) {
				Tools.writeStringToSD(context, filename, date + "\t" + detailMessage + "\n" + stacktrace, true);
			}

			if (url != null) {
				sendToServer(stacktrace, detailMessage, filename);
			}
		}

		// Runs whether or not a report was made, so the platform's normal crash handling still
		// happens.
		defaultUEH.uncaughtException(t, e);
	}

	private void sendToServer(final String stacktrace, final String detailMessage, final String filename)
	{
		Map values = Tools.deviceInfo(context, true);
		values.put("stacktrace", stacktrace);
		values.put("message", detailMessage);

		Thread sender = new Thread()
		{
			@Override
			public void run() {
				try {
					Log.d("ExceptionHandler.sendToServer: result = " + Tools.post(url, values));
				} catch (Exception e) {
					Log.w("ExceptionHandler.sendToServer", e);
				}
			}
		};
		sender.start();

		// Waits for the upload so the process is not killed before the report is sent.
		try {
			sender.join();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
}
