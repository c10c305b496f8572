/*
 * Installs a process-wide uncaught exception handler that writes a crash report file and then
 * either posts a notification or opens CrashReportActivity on it. A static initializer installs
 * the handler before any context is known, and install(context) later supplies the application
 * context and NotificationManager that the notification and intent paths need. A report holds the
 * package and Build fields, the thread and its chained stack trace, the output of registered extra
 * log classes, Logger's buffered entries and the last 2500 logcat lines. A fatal crash ends by
 * killing the process.
 */
package fennevio.lib.log;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import fennevio.apps.screen.pro1.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

final class CrashHandler implements Thread.UncaughtExceptionHandler {

  /**
   * Set by the constructor; reportCrash routes reported exceptions through this one instance.
   */
  private static CrashHandler instance;
  /**
   * Set in the constructor, so later install calls only fill in the context and never register a
   * second handler.
   */
  private static boolean installed = false;

  private static Context appContext;
  /**
   * Set on the first uncaught exception, so any later one, such as one thrown while the report is
   * written, does nothing.
   */
  private static boolean crashing = false;

  /**
   * Used for the posted notification and also passed as the crash_notify_id extra, so both refer
   * to the same notification.
   */
  private static final int CRASH_NOTIFY_ID = 196607;
  private static NotificationManager notificationManager;

  /**
   * Each class here is scanned by runExtraLogWriter for a static File[] method taking (File,
   * BufferedWriter).
   */
  private static HashSet<Class<?>> extraLogClasses = new HashSet<Class<?>>();

  static {
    // Runs at class load with no context, so createCrashLogDir has to find the data directory from
    // the process name.
    install(null);
  }

  /**
   * Only install creates the handler; the log directory is prepared at install time, not at crash
   * time.
   */
  private CrashHandler() {
    installed = true;
    instance = this;
    // Make sure the crash log directory exists
    createCrashLogDir();
  }

  @Override
  public final void uncaughtException(final Thread thread, final Throwable ex) {
    if (!crashing) {
      crashing = true;

      // Logging first puts the exception text into Logger's buffer, which writeReport then copies
      // into the report.
      Logger.logException("uncaughtException!!!", ex);
      handleCrash(thread, ex, true);
    }
  }

  /**
   * Writes the report, then posts a notification for a fatal crash or starts the report activity
   * at once for a non-fatal one. The user sees nothing when appContext is null or writing failed,
   * but a fatal crash still kills the process.
   */
  private void handleCrash(final Thread thread, final Throwable ex, final boolean fatalCrash) {
    try {
      final File[] logFiles = writeCrashLog(thread, ex);
      if(logFiles != null && appContext != null) {
        if(fatalCrash) {
          Logger.error("adding crash notification");

          // An app drawable named log_override_notify_icon replaces the platform error icon.
          int iconId = AppUtils.getResourceId(appContext, "drawable", "log_override_notify_icon");
          if(iconId == 0) {
            iconId = android.R.drawable.stat_notify_error;
          }

          CharSequence appLabel = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
          if(appLabel == null) {
            appLabel = "FennevioApp";
          }

          // The ticker resource is used as a format string whose single argument is the app label.
          final CharSequence tickerText = String.format(appContext.getResources().getString(R.string.lib_log_notify_ticker_message), appLabel);

          final Intent intent = createCrashIntent(logFiles, fatalCrash);
          // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
          // code 0, so the notification opens the newest log file.
          final PendingIntent pendingNotifyIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

          final Notification notify = new Notification(iconId, tickerText, System.currentTimeMillis());
          notify.setLatestEventInfo(appContext, appLabel,
              appContext.getResources().getString(R.string.lib_log_notify_content_message),
              pendingNotifyIntent);

          notificationManager.notify(CRASH_NOTIFY_ID, notify);
        } else {
          if(appContext != null && logFiles != null) {
            appContext.startActivity(createCrashIntent(logFiles, fatalCrash));
          }
        }
      }
    } catch(final Exception logEx) {

    }

    if (fatalCrash) {
      Logger.error("killing self");

      // The previous default handler is neither saved nor called; the process ends here.
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

  /**
   * Only the first non-null context is kept, stored as its application context; later contexts are
   * ignored.
   */
  public static final void install(final Context context) {
    if (appContext == null && context != null) {
      appContext = context.getApplicationContext();

      if (notificationManager == null) {
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      }
    }

    if (!installed) {
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }
  }

  public static final void reportException(final Context context, final Throwable ex) {
    reportCrash(context, ex, false);
  }

  /**
   * Runs on the calling thread and does something only once appContext is known; a fatal report
   * kills the process before returning.
   */
  public static final void reportCrash(final Context context, final Throwable ex, final boolean fatalCrash) {

    if(instance == null) {
      install(context);
    }
    if(appContext != null && instance != null) {
      instance.handleCrash(Thread.currentThread(), ex, fatalCrash);
    }
  }

  /**
   * NEW_TASK is needed because the activity is started from the application context rather than an
   * activity. logFiles[0] goes as a path; any extra files go as file Uris in crash_streams.
   */
  private static Intent createCrashIntent(final File[] logFiles, final boolean fatalCrash) {
    final Intent intent = new Intent(appContext, CrashReportActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    intent.putExtra("crash_file", logFiles[0].getAbsolutePath());
    intent.putExtra("crash_fatal", fatalCrash);

    if (logFiles.length > 1) {
      final ArrayList<Uri> extraUris = new ArrayList<Uri>(logFiles.length - 1);
      for (int i = 1; i < logFiles.length; ++i) {
        extraUris.add(Uri.fromFile(logFiles[i]));
      }
      intent.putParcelableArrayListExtra("crash_streams", extraUris);
    }

    intent.putExtra("crash_notify_id", CRASH_NOTIFY_ID);
    return intent;
  }

  /**
   * Returns the main log first and then any extra files; with two extra files the result has
   * length 3. Returns null when no directory or file could be made or writing threw.
   */
  private File[] writeCrashLog(final Thread t, final Throwable ex) {
    final File logDir = createCrashLogDir();
    final File logFile = createCrashLogFile(logDir);
    if(logFile == null) {
      return null;
    }

    FileOutputStream fos = null;
    File[] extraLogFiles = null;

    try {
      fos = new FileOutputStream(logFile);

      final CrashLogWriter writer = new CrashLogWriter(this, new OutputStreamWriter(fos));
      extraLogFiles = writeReport(logDir, writer, t, ex);

      // Closing flushes the 8192-character buffer into fos before the finally block closes the
      // stream.
      writer.close();
    } catch(final Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if(fos != null) {
        try {
          fos.close();
        } catch(final Throwable tt) {

        }
      }
    }

    final File[] files = new File[extraLogFiles != null ? extraLogFiles.length + 1 : 1];
    files[0] = logFile;
    if(extraLogFiles != null) {
      int i = 1;
      for(final File f : extraLogFiles) {
        files[i++] = f;
      }
    }

    return files;
  }

  /**
   * Invokes the first declared static method returning File[] with parameters (File,
   * BufferedWriter), in getDeclaredMethods order. A candidate that throws is skipped and the
   * search goes on, while one that returns a non-array ends the search with null. CrashLogWriter
   * passes as the BufferedWriter argument.
   */
  private static File[] runExtraLogWriter(final Class<?> extraLogClazz, final File crashLogDirectory, final BufferedWriter report) {
    if(extraLogClazz == null) {
      return null;
    }

    for(final Method m : extraLogClazz.getDeclaredMethods()) {
      if(Modifier.isStatic(m.getModifiers())) {
        if(m.getReturnType() == File[].class) {
          final Class<?>[] argTypes = m.getParameterTypes();
          if(argTypes != null && argTypes.length == 2 && argTypes[0] == File.class && argTypes[1] == BufferedWriter.class) {
            try {
              final Object res = m.invoke(null, crashLogDirectory, report);

              if(res != null && (res instanceof File[])) {
                return (File[])res;
              }
              return null;
            } catch(final Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Section order is package line, Build fields, thread and stack trace, extra log output, Logger
   * buffer, then logcat. Returns null rather than an empty array when no extra files were
   * produced.
   */
  private static File[] writeReport(final File crashLogDirectory, final CrashLogWriter report, final Thread t, final Throwable ex) throws IOException {

    if(appContext != null) {
      final PackageManager pm = appContext.getPackageManager();
      try {
        final PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);

        report.write("");
        report.write("package: ");
        report.write(pi.packageName);
        report.write(" [");
        report.write(Integer.toString(pi.versionCode));
        report.write(", ");
        report.write(pi.versionName);
        report.write("]");
        report.newLine();
      } catch(final PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    report.write("Build info:");
    report.newLine();

    // Reflecting over every static Build field records device values such as MODEL without naming
    // each one; any field that can't be read is skipped.
    final Field[] fields = Build.class.getDeclaredFields();
    for(final Field f : fields) {
      if(!Modifier.isStatic(f.getModifiers())) {
        continue;
      }
      try {
        final Object value = f.get(null);
        report.write(" ");
        report.write(f.getName());
        report.write("=");
        report.write(value == null ? "null" : value.toString());
        report.write("\n");
      } catch(final IllegalAccessException e) {
      }
    }
    report.newLine();

    //Thread
    report.write("Thread ");
    report.write(t.getName());
    report.write("(0x");
    // The thread id is written in hex, so id 26 appears as (0x1a).
    report.write(Long.toString(t.getId(), 16));
    report.write(")");
    report.newLine();
    writeStackTrace(report, "", ex);
    report.newLine();

    // The empty array also serves as the typed argument to toArray.
    File[] extraLogFiles = new File[0];

    if(extraLogClasses.size() > 0) {
      final ArrayList<File> tempList = new ArrayList<File>();

      for(final Class<?> clazz : extraLogClasses) {
        final File[] files = runExtraLogWriter(clazz, crashLogDirectory, report);
        if(files != null && files.length > 0) {
          for(final File file : files) {
            tempList.add(file);
          }
        }
      }

      if(tempList.size() > 0) {
        extraLogFiles = tempList.toArray(extraLogFiles);
      }
    }

    report.newLine();

    report.write("Internal error log:");
    report.newLine();

    // Entries are copied oldest first, at most MAX_LINES_IN_BUFFER of them.
    for(final LogEntry le : Logger.logBuffer) {
      report.write(le.toString());
      report.newLine();
    }

    report.newLine();

    writeLogcat(report);

    return extraLogFiles.length == 0 ? null : extraLogFiles;
  }

  /**
   * Walks the cause chain in a loop and indents each deeper cause by one more space. With one
   * cause, the frames of the first exception read " at ...", then a line " in case of Exception X
   * with message '...'", then " Stack trace:" and frames "  at ...". A null message or file name
   * is written as "null" by CrashLogWriter.
   */
  private static void writeStackTrace(final CrashLogWriter report, String prefix, Throwable curEx) throws IOException {
    do {
      report.write("Exception ");
      report.write(curEx.getClass().getName());
      report.write(" with message '");
      report.write(curEx.getMessage());
      report.write("'");
      report.newLine();

      final StackTraceElement[] stackTrace = curEx.getStackTrace();

      report.write(prefix);
      report.write("Stack trace:");
      report.newLine();

      for(final StackTraceElement ste : stackTrace) {
        report.write(prefix);
        report.write(" ");
        report.write("at ");
        report.write(ste.getClassName());
        report.write(".");
        report.write(ste.getMethodName());
        report.write("(");
        report.write(ste.getFileName());
        report.write(":");
        report.write(Integer.toString(ste.getLineNumber()));
        report.write(")");
        report.newLine();
      }

      curEx = curEx.getCause();
      if(curEx != null) {
        report.write(prefix);
        report.write(" ");
        report.write("in case of ");
        prefix += " ";
      } else {
        break;
      }
    } while(true);
  }

  private static void writeLogcat(final CrashLogWriter fout) throws IOException {
    fout.write("======Logcat log:");
    fout.newLine();

    Process pl = null;
    BufferedReader reader = null;

    try {
      // -d dumps the buffer and exits so readLine reaches EOF; -v time adds timestamps, -b main
      // selects the main buffer and *:V keeps every tag at every priority.
      pl = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time", "-b", "main", "*:V" });
      reader = new BufferedReader(new InputStreamReader(pl.getInputStream()), 1024);

      final List<String> logLines = new LinkedList<String>();

      String line;

      while((line = reader.readLine()) != null) {
        logLines.add(line);

        /* Keep only the last 2500 lines */
        while(logLines.size() > 2500) {
          // Removing the head of a LinkedList costs constant time, so trimming stays cheap on long
          // logs.
          logLines.remove(0);
        }
      }

      for(final String l : logLines) {
        fout.write(l);
        fout.newLine();
      }

    } catch(final Exception e) {

    } finally {
      if(reader != null) {
        try {
          reader.close();
        } catch(final Exception e) {
        }
      }

      if(pl != null) {
        try {
          pl.destroy();
        } catch(final Exception e) {
        }
      }
    }

  }

  /**
   * Returns <data dir>/crash_logs and creates it when absent. Returns null when there is no data
   * dir, the path exists as a non-directory, or a SecurityException is thrown.
   */
  private static File createCrashLogDir() {
    final File dataDir = AppUtils.getAppDataDir(appContext);

    File crashLogs = null;

    if(dataDir != null) {
      crashLogs = new File(dataDir, "crash_logs");

      try {
        final boolean exists = crashLogs.exists();
        if(exists && !crashLogs.isDirectory()) {
          crashLogs = null;
        } else if(!exists) {
          crashLogs.mkdirs();
        }
      } catch(final SecurityException e) {
        e.printStackTrace();
        crashLogs = null;
      }
    }

    return crashLogs;
  }

  private static File createCrashLogFile(final File crashLogDir) {
    if(crashLogDir == null) {
      return null;
    }

    File f = null;

    // The prefix holds whole seconds; createTempFile appends a unique part and ".log", so two
    // crashes in the same second still get distinct files.
    final String fileName = "crash_" + Long.toString(System.currentTimeMillis() / 1000) + "_";

    try {
      f = File.createTempFile(fileName, ".log", crashLogDir);
    } catch(final IOException e) {
      e.printStackTrace();
      f = null;
    }
    return f;
  }

}
