/*
 * Uncaught-exception handler that logs the throwable and turns its full stack trace into text. It
 * then starts CrashActivity with that text in an "error" extra and ends the process.
 */
package com.velmeren.voicerecorder.common;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.velmeren.voicerecorder.CrashActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "EXCEPTION_HANDLER";
    private Context context;

    public ExceptionHandler(Context context) {
	this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
	Log.i(TAG, "Probem encountered", exception);
	StringWriter stackTrace = new StringWriter();
	// Printing into a StringWriter captures the whole trace, causes included, as a single string
	// that fits in an intent extra.
	exception.printStackTrace(new PrintWriter(stackTrace));
	final String EXTRA_ERROR = "error";
	String errorReport = stackTrace.toString();
	Intent intent = new Intent(this.context, CrashActivity.class);
	intent.putExtra(EXTRA_ERROR, errorReport);
      	this.context.startActivity(intent);
	// The activity start is requested before the kill, and System.exit(10) follows as a second way
	// to stop.
	Process.killProcess(Process.myPid());
	System.exit(10);
    }

}
