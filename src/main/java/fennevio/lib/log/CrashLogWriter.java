/*
 * BufferedWriter with an 8192-character buffer that writes "null" for a null string, so report
 * code can pass possibly null values such as exception messages.
 */
package fennevio.lib.log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

final class CrashLogWriter extends BufferedWriter {

  final CrashHandler handler;

  public CrashLogWriter(final CrashHandler handler, final Writer out) {
    super(out, 8192);
    this.handler = handler;
  }

  public final void write(final String s) throws IOException {
    super.write(s == null ? "null" : s);
  }

  public final void write(final String s, final int start, final int length) throws IOException {
    super.write(s == null ? "null" : s, start, length);
  }
}
