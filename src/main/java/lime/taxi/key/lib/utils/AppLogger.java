/*
 * Writes every message to logcat under one tag. When toFile is true and init has set a file, it
 * also appends the message to a file in the app's files dir, with a timestamp and a one-letter
 * level. The many public methods differ only in level and in their default for toFile, and all of
 * them end in write. The same singleton is the default uncaught-exception handler: it logs a
 * crash, then hands it to the previous handler. File appends and file changes share the instance
 * lock, so lines from different threads do not interleave in the file.
 */
package lime.taxi.key.lib.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every line goes to logcat and, unless a call passes toFile = false, to the file
 * {@link #getLogPath()} under the app's files dir (uploaded by LogUploader). Installed as the
 * default uncaught-exception handler, it writes the crash to the file and passes it on.
 */
public class AppLogger implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "LimeTaxi";
    private static final String LOG_FILE_NAME = "limetaxi.log";

    private static AppLogger instance;

    /**
     * Null until init; write and getLogPath take null to mean logcat only.
     */
    private File logFile;
    /**
     * Holds the default handler as it was when the singleton was built; uncaughtException passes
     * every crash on to it.
     */
    private Thread.UncaughtExceptionHandler nextHandler;
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized block in
     * write.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private AppLogger() {
        // The previous handler is captured here rather than in init, so calling init again never
        // makes the logger its own next handler.
        nextHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    /**
     * Points the log file at the app's files dir and installs the crash handler, which passes
     * crashes on to the handler found when the logger was made. Lines logged before this reach
     * logcat only.
     */
    public synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        // Skipped when the logger is already installed, so a repeated init only moves the file.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public String getLogPath() {
        // Returns null before init.
        return logFile == null ? null : logFile.getAbsolutePath();
    }

    public synchronized void clearLog() {
        if (logFile != null && logFile.exists()) {
            // Deleting the file starts the log afresh; the next write to file creates it again,
            // because FileWriter makes a missing file.
            logFile.delete();
        }
    }

    public void log(String msg) {
        log(true, msg);
    }

    public void log(boolean toFile, String msg) {
        write(Log.INFO, toFile, msg, null);
    }

    public void debug(String msg) {
        debug(true, msg);
    }

    public void debug(boolean toFile, String msg) {
        write(Log.DEBUG, toFile, msg, null);
    }

    public void info(String msg) {
        write(Log.INFO, true, msg, null);
    }

    public void warn(String msg) {
        write(Log.WARN, true, msg, null);
    }

    public void error(String msg) {
        write(Log.ERROR, true, msg, null);
    }

    public void error(String msg, Throwable e) {
        write(Log.ERROR, true, msg, e);
    }

    public void logError(String msg) {
        write(Log.ERROR, true, msg, null);
    }

    public void logError(String msg, Throwable e) {
        write(Log.ERROR, true, msg, e);
    }

    public void logError(boolean toFile, String msg, Throwable e) {
        write(Log.ERROR, toFile, msg, e);
    }

    public void logException(boolean toFile, String msg, Throwable e) {
        write(Log.ERROR, toFile, msg, e);
    }

    /** Logs the calling method's class, name and line. */
    public void trace() {
        // Index 0 is trace itself, so index 1 is its caller; with no caller frame, only "trace" is
        // logged.
        StackTraceElement[] st = new Throwable().getStackTrace();
        write(Log.DEBUG, true, st.length > 1 ? "trace " + st[1] : "trace", null);
    }

    public void markUserTouch() {
        write(Log.INFO, true, "user touch", null);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The crash is written to the file before it is passed on, because the next handler may
        // end the process.
        write(Log.ERROR, true, "uncaught exception in thread " + t.getName(), e);
        // With no previous handler, the crash is only logged.
        if (nextHandler != null) {
            nextHandler.uncaughtException(t, e);
        }
    }

    private void write(int priority, boolean toFile, String msg, Throwable e) {
        if (e == null) {
            // String.valueOf turns a null message into the text "null".
            Log.println(priority, TAG, String.valueOf(msg));
        } else {
            Log.println(priority, TAG, msg + '\n' + Log.getStackTraceString(e));
        }
        // Logcat always gets the line; only the file write depends on toFile.
        if (!toFile) {
            return;
        }
        synchronized (this) {
            // Before init there is no file, so lines meant for the file stop here, after reaching
            // logcat.
            if (logFile == null) {
                return;
            }
            // FileWriter in append mode adds to the file, and try-with-resources closes it after
            // each call, so every line opens the file anew.
            try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
                // The letter comes from the Log priority constants, which start with VERBOSE at 2:
                // ERROR 6 - 2 = 4 picks 'E', and DEBUG 3 - 2 = 1 picks 'D'. Math.max keeps a
                // priority below VERBOSE at 'V'.
                out.println(timeFormat.format(new Date()) + " " + "VDIWEA".charAt(Math.max(0, priority - Log.VERBOSE)) + " " + msg);
                if (e != null) {
                    // The stack trace follows the message line in the file, without a timestamp.
                    e.printStackTrace(out);
                }
            } catch (IOException ignored) {
                // the log has nowhere to report its own failure but logcat, which has the line
            }
        }
    }
}
