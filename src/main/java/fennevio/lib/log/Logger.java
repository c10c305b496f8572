/*
 * Logs through android.util.Log under a configurable tag and level. It also keeps error messages
 * in a bounded in-memory buffer that CrashHandler copies into crash reports. The level starts at
 * 50 so every category is on. init may replace the tag and level from app resources, and it
 * installs CrashHandler. ensure and reportNonFatal turn a failed check or a message into a fatal
 * or non-fatal crash report.
 */
package fennevio.lib.log;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;

public final class Logger {

  public static String tag = "FennevioDefault";
  /**
   * The log methods compare this value against 10, 20 and 50 directly, while the boolean flags are
   * derived only in setLevel.
   */
  private static int level;
  public static boolean debugEnabled;
  public static boolean infoEnabled;
  public static boolean warningEnabled;
  public static boolean noticeEnabled;
  public static boolean errorEnabled;

  private static Context appContext;

  final static int MAX_LINES_IN_BUFFER = 2500;
  /**
   * Appended under lock, newest at the tail; the oldest entry is dropped first once the size
   * passes MAX_LINES_IN_BUFFER.
   */
  static LinkedList<LogEntry> logBuffer = new LinkedList<LogEntry>();
  private final static Object lock = new Object();

  static {
    setLevel(50);
  }

  private static void addToBuffer(final String message) {
    synchronized(lock) {
      logBuffer.add(new LogEntry(message));

      while(logBuffer.size() > MAX_LINES_IN_BUFFER) {
        logBuffer.removeFirst();
      }
    }
  }

  /**
   * setLevel(30) sets warning, notice and error and clears info and debug, so error and warn log
   * while debug does not.
   */
  public static void setLevel(final int newLevel) {
    level = newLevel;

    debugEnabled = newLevel >= 50;
    infoEnabled = newLevel >= 40;
    warningEnabled = newLevel >= 30;
    noticeEnabled = newLevel >= 20;
    errorEnabled = newLevel >= 10;
  }

  /**
   * Without a log_override_tag string the tag is the last package segment, so "a.b.viewer" gives
   * "viewer". An integer log_override_level is applied only when it is zero or more.
   * CrashHandler.install runs even for a null context.
   */
  public static void init(final Context context) {
    if(context != null) {
      synchronized(lock) {
        appContext = context.getApplicationContext();
        if(appContext != null) {
          final String tagToSet = AppUtils.getStringOrDefault(appContext, "log_override_tag", null);
          if(tagToSet == null || tagToSet.length() == 0) {
            final String pkg = appContext.getPackageName();
            final int idx = pkg.lastIndexOf(".");
            if(idx < 0) {
              tag = pkg;
            } else {
              tag = pkg.substring(idx + 1, pkg.length());
            }
          } else {
            tag = tagToSet;
          }

          final int resid = AppUtils.getResourceId(appContext, "integer", "log_override_level");
          final int newLogLevel = resid == 0 ? -1 : appContext.getResources().getInteger(resid);
          if(newLogLevel >= 0) {
            setLevel(newLogLevel);
          }
        }
      }
    }

    CrashHandler.install(appContext);
  }

  public static void error(final String message, final Object... args) {
    if(level >= 10) {
      // Formatting happens only when enabled; the message is a format string, so a literal % must
      // be written as %%.
      final String msg = String.format(message, args);
      Log.e(tag, msg);
      addToBuffer(msg);
    }
  }

  public static void logException(final String message, final Throwable e) {
    if(level >= 10) {
      Log.e(tag, message, e);
      addToBuffer(message);
      // Only the exception's class and message reach the buffer; the full stack trace goes to
      // logcat alone.
      addToBuffer(e.toString());
    }
  }

  public static void warn(final String message, final Object... args) {
    if(level >= 20) {
      Log.w(tag, String.format(message, args));
    }
  }

  public static void debug(final String message, final Object... args) {
    if(level >= 50) {
      Log.d(tag, String.format(message, args));
    }
  }

  public static void ensure(final boolean condition, final String message, final Object... args) {
    if(!condition) {
      String msg = "emptyMessage";
      try {
        // Formatting errors are caught so that the failed check is still reported.
        msg = message == null ? msg : String.format(message, args);
      } catch(final Throwable t) {
        msg = "exception during formatting message: " + t.getMessage();
      }
      Log.e(tag, msg);

      // Kills the process only when a context is known; otherwise the failure is just logged.
      CrashHandler.reportCrash(appContext, new AssertionError(msg), true);
    }
  }

  /**
   * A null message becomes "null"; the report opens the crash activity without ending the process.
   */
  public static void reportNonFatal(final Context context, final String message, final Object... args) {

    final String msg = message == null ? "null" : String.format(message, args);
    CrashHandler.reportException(context, new Exception(msg));
  }
}
