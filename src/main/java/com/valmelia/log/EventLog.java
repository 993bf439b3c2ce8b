/*
 * Keeps a single event log file under the app's private files directory, and lets callers delete
 * it or read it back wrapped in brackets. logFile creates the folder and file whenever they are
 * missing, so readAll and clear can be called in any order, including right after a clear.
 */
package com.valmelia.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class EventLog {
    private static final String TAG = EventLog.class.getSimpleName();


    private EventLog() {
    }

    /**
     * Returns the path even when mkdir or createNewFile fails; readAll then catches the error and
     * returns just the brackets.
     */
    private static File logFile(Context appContext) {
        File logFolder = new File(appContext.getFilesDir(), "DataCollection");
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }
        File logFile = new File(logFolder.getAbsolutePath(), "idcevents.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                // Creation failures are ignored.
            }
        }
        return logFile;
    }

    public static void clear(Context appContext) {
        EventLog.logFile(appContext).delete();
    }

    /**
     * Lines are joined with no separator because readLine drops line ends, so a file holding the
     * lines "a" and "b" yields "[ab]", and an empty or missing file yields "[]".
     */
    public static String readAll(Context appContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        try {
            FileInputStream ins = new FileInputStream(logFile(appContext));
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            ins.close();
        } catch (FileNotFoundException e) {
            // an unreadable file gives what was read
        } catch (IOException e) {
            // an unreadable file gives what was read
        }
        sb.append("]");
        return sb.toString();
    }

}
