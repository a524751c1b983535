package com.belnonex.ru.gdc.notaryact;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Custom exception handler class used to catch the exception in code where a try catch is not meant to be used.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private File logFile = null;

    public CustomExceptionHandler(File logFile) {
        this.logFile = logFile;
    }

    /**
     * Appends a timestamp and the stack trace to logFile, then kills the process. Nothing here
     * hands the exception on to another handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(Constance.tag, "thread" + thread);
        Log.e(Constance.tag, "ex" + ex);

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        String stacktrace = stringWriter.toString();
        printWriter.close();

        try {

            if (!logFile.exists()) {
                    logFile.createNewFile();
            }

            // Append mode keeps the traces from earlier crashes in the same file.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.write(new Date() + "\n" + stacktrace);
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when writing failed, because the IOException is caught above.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
