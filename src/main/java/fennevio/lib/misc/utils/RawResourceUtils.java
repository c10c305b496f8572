/*
 * Reads a raw resource in full into a string, decoding it as UTF-8.
 */
package fennevio.lib.misc.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class RawResourceUtils
{
  /**
   * Returns the text read so far even when a read fails partway, and returns null only if the
   * builder was never created. The reader is closed in every case, which also closes the resource
   * stream.
   */
  public static String readRawResource(final Context context, final int resourceId)
  {
    String ret = null;
    final InputStream inputStream = context.getResources().openRawResource(resourceId);
    final InputStreamReader inputreader = new InputStreamReader(inputStream, Charset.forName("UTF8"));

    try
    {
      StringBuilder stringBuilder = null;

      try
      {
        // available() only sets the builder's starting capacity; the loop reads until the end of
        // the stream regardless.
        stringBuilder = new StringBuilder(inputStream.available());

        char[] buf = new char[512];
        while (true)
        {
          final int read = inputreader.read(buf);
          if (read > 0)
          {
            stringBuilder.append(buf, 0, read);
          }

          // A count of -1 marks the end of the stream, and a count of zero also stops the loop.
          if (read <= 0)
          {
            break;
          }
        }
      }
      catch (final IOException ex)
      {
        ex.printStackTrace();
      }

      // whatever was read before an error is still returned
      if (stringBuilder != null)
      {
        ret = stringBuilder.toString();
      }
    }
    finally
    {
      try
      {
        inputreader.close();
      }
      catch (final IOException ex)
      {
        // ignore
      }
    }

    return ret;
  }

}
