/*
 * Builds and starts intents against the application context that ObjectFactory holds. One opens a
 * store details page for a package, and the other targets a class that ObjectFactory resolves.
 */
package fennevio.lib.misc.utils;

import android.content.Intent;
import android.net.Uri;

import fennevio.lib.misc.ObjectFactory;

import org.jetbrains.annotations.NotNull;

public final class IntentUtils
{
  public static void showMarketApp(@NotNull final String packageName)
  {
    final Uri marketUri = Uri.parse("https://market.android.com/details?" + "id=" + packageName
                                    + "&feature=search_result");

    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    // NEW_TASK is needed because the activity is started from the application context rather than
    // from an activity.
    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ObjectFactory.getAppContext().startActivity(marketIntent);
  }

  public static Intent intentFor(final Class clazz)
  {
    return new Intent(ObjectFactory.getAppContext(), ObjectFactory.resolveClass(clazz));
  }
}
