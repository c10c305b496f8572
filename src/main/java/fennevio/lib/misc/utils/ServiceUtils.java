/*
 * Checks whether a service of the given class, from the caller's own package, appears among the
 * running services.
 */
package fennevio.lib.misc.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.List;

public final class ServiceUtils
{
  public static boolean isServiceRunning(final Context context,
                                         final Class serviceClass)
  {
    final String className = serviceClass.getName();
    // Integer.MAX_VALUE asks for every running service, with no cap on the size of the list.
    final List<RunningServiceInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
    final String contextPackageName = context.getPackageName();

    boolean found = false;
    for (final RunningServiceInfo service : list)
    {
      final String servicePackageName = service.service.getPackageName();
      // Both the package and the class name must match, so a same-named class in another app does
      // not count; the loop stops at the first match.
      if (contextPackageName.equals(servicePackageName)
          && className.equals(service.service.getClassName()))
      {
        found = true;
        break;
      }
    }
    return found;
  }

}
