/*
 * Holds one log message with its creation time as month-day hour:minute:second, returned by
 * toString.
 */
package fennevio.lib.log;

import java.text.SimpleDateFormat;

final class LogEntry {
  private final static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
  String text;

  LogEntry(final String message) {
    text = dateFormat.format(System.currentTimeMillis()) + ": " + message;
  }

  public final String toString() {
    return text;
  }
}
