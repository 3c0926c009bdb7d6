/*
 * Records an uncaught exception to Log.txt in an AlleDexPCS folder on external storage, then ends
 * the process. uncaughtException builds a timestamp banner plus the full stack trace, resets the
 * file, appends the report and calls System.exit(10), so the crash is saved before the app stops.
 */
package com.alledex.mhsoftpcs;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Activity activity;
	private final String newline = "\n";
	/**
	 * Resolved once when the class loads; uncaughtException creates the folder on demand with
	 * mkdir, which makes only its last level.
	 */
	private static final String logDir = Environment.getExternalStorageDirectory() + File.separator + "AlleDexPCS";
	private File logFile;

	public CrashHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		
		String report = "";

		File dir = new File(logDir);
		if(!dir.exists()){
			//	폴더가 존재하지 않는다면 폴더 생성
			dir.mkdir();
		}
		
		logFile = new File(logDir + "/Log.txt");
		SimpleDateFormat dateFormat = new SimpleDateFormat("[MM-dd HH:mm:ss]",Locale.getDefault());
		String nowDate = dateFormat.format(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append("********** ").append(nowDate).append(" *********").append(this.newline);
		
		// Overwrites any earlier log with one space, so after each crash the file holds that space
		// followed by the newest report only.
		try {
			FileOutputStream fos = new FileOutputStream(logFile);
			fos.write(" ".getBytes());
			fos.close();
		} catch (Exception e1) {

		}
		
		
		try {
			RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
			report = sb.toString() + trace.toString();
			// Seeking to the current length makes the write append after the space instead of
			// overwriting it.
			raf.seek(logFile.length());
			
			raf.write(report.getBytes());
			raf.close();
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		logFile = null;

		System.exit(10);
	}
}
