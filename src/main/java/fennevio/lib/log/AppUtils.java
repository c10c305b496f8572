/*
 * Resolves app resources by name and locates the app's private data directory. getResourceId asks
 * Resources.getIdentifier for a name in the context's own package and returns 0 when anything is
 * missing. getStringOrDefault uses that lookup to fall back to a caller default. getAppDataDir
 * takes the package name from the context, or from the process name in /proc/self/cmdline when no
 * context is given, and returns the matching /data/data directory only if it exists.
 */
package fennevio.lib.log;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public final class AppUtils {

  /**
   * Returns 0 for a null context, a null Resources or an unknown name, since getIdentifier also
   * yields 0 when nothing matches, so callers test the result against 0.
   */
  public static final int getResourceId(final Context context, final String resType, final String resName) {

    if(context == null) {
      return 0;
    }

    final Resources curRes = context.getResources();
    final String curPackageName = context.getPackageName();
    return curRes == null ? 0 : (curRes.getIdentifier(resName, resType, curPackageName));
  }

  /**
   * When resName is not found, defVal is returned unchanged, and it may be null.
   */
  public static final String getStringOrDefault(final Context context, final String resName, final String defVal) {

    final int resId = getResourceId(context, "string", resName);
    return resId == 0 ? defVal : context.getString(resId);
  }

  /**
   * cmdline holds NUL-separated arguments, so the first token is the process name; a failed read
   * (-1) leaves nameLength at 0 and the method returns null.
   */
  private static String readProcessName() {
    String name = null;
    FileInputStream in = null;
    try {
      in = new FileInputStream("/proc/self/cmdline");

      final byte[] tempBuf = new byte[1024];
      final int nread = in.read(tempBuf);

      int nameLength;
      for(nameLength = 0; nameLength < nread; ++nameLength) {
        // Stop at the first NUL or ASCII whitespace.
        if(tempBuf[nameLength] <= ' ') {
          break;
        }
      }

      if(nameLength > 0) {
        name = EncodingUtils.getAsciiString(tempBuf, 0, nameLength);
      }

    } catch(final IOException ex) {
      ex.printStackTrace();
    } finally {
      if(in != null) {
        try {
          in.close();
        } catch(final Throwable t) {
        }
      }
    }

    return name;
  }

  /**
   * Returns null when no name is found, the directory is absent or not a directory, or a
   * SecurityException blocks the check.
   */
  public static final File getAppDataDir(final Context appContext) {

    final String curAppName = appContext != null ? appContext.getPackageName() : readProcessName();

    if(curAppName != null && curAppName.length() > 0) {
      final File appDir = new File("/data/data", curAppName);
      try {
        if(appDir.exists() && appDir.isDirectory()) {
          return appDir;
        }
      } catch(final SecurityException excep) {

      }
    }
    return null;
  }
}
