/*
 * A callback that fills in a preference's dialog view once that view has been bound.
 */
package fennevio.lib.misc.preference;

import android.preference.Preference;
import android.view.View;

public interface DialogBinder
{
  void bindDialog(Preference preference, View view);
}
