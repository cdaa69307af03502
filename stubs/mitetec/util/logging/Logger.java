// Stand-in for the platform's logging service mitetec.util.logging.Logger: set up by its start intent
// (priority, timestamps, logBuffers, logFileName, eventLogFileName), it appends the "main" buffer (Log) to
// the log file and the "events" buffer (EventLog) to the event log file. Relative file names are taken
// from the data folder; an empty name means no file.
package mitetec.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Environment;
import mitetec.util.Log;

public class Logger extends Service {
    private static final String LOG_TAG = "Logger";

    // Tags of the status logs.
    public static final String MSG_BE_STATUS_LOG = "MsgBeStatusLog";
    public static final String APN_STATUS_LOG = "ApnStatusLog";
    public static final String APN_PARAMETER_STATUS_LOG = "ApnParameterStatusLog";
    public static final String PRIVACY_STATUS_LOG = "PrivacyStatusLog";
    public static final String POWER_STATE_LOG = "PowerStateLog";

    public static final String BUFFER_MAIN = "main";
    public static final String BUFFER_EVENTS = "events";

    private static PrintStream sMainFile;
    private static PrintStream sEventsFile;

    public Logger() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.setPriority(intent.getIntExtra("priority", Log.VERBOSE), intent.getBooleanExtra("timestamps", true));
        List<String> buffers = intent.getStringListExtra("logBuffers");
        PrintStream main = null;
        PrintStream events = null;
        if (buffers == null || buffers.contains(BUFFER_MAIN)) {
            main = open(intent.getStringExtra("logFileName"));
        }
        if (buffers == null || buffers.contains(BUFFER_EVENTS)) {
            events = open(intent.getStringExtra("eventLogFileName"));
        }
        synchronized (Logger.class) {
            sMainFile = main;
            sEventsFile = events;
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        synchronized (Logger.class) {
            if (sMainFile != null) {
                sMainFile.close();
            }
            if (sEventsFile != null) {
                sEventsFile.close();
            }
            sMainFile = null;
            sEventsFile = null;
        }
    }

    /**
     * Appends a line to the file of the buffer, if that file is open.
     */
    public static synchronized void write(String buffer, String line) {
        PrintStream file = BUFFER_MAIN.equals(buffer) ? sMainFile : sEventsFile;
        if (file != null) {
            file.println(line);
        }
    }

    private static PrintStream open(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(Environment.getDataDirectory(), fileName);
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Log.i(LOG_TAG, "Logging into " + file.getAbsolutePath());
            return new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Cannot open log file " + file.getAbsolutePath(), ex);
            return null;
        }
    }
}
