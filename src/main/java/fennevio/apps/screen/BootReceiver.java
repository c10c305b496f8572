/*
 * Starts ShoterService once the device finishes booting, but only when the start-on-boot setting
 * is on and shake-triggered or notification-triggered shots are enabled. Each setting falls back
 * to its boolean resource default when unset. Any broadcast action other than boot completed is
 * ignored.
 */
package fennevio.apps.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.misc.ObjectFactory;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
	    AppSettings settings = AppSettings.getInstance(context);

	    SharedPreferences prefs = settings.getPreferences();

	    boolean startOnBoot = settings.getBoolPref(prefs, R.string.cfg_start_on_boot, R.bool.def_start_on_boot);

	    if (startOnBoot) {
		boolean shotOnShake = settings.getBoolPref(prefs, R.string.cfg_shot_on_shake, R.bool.def_shot_on_shake);
		boolean shotOnNotify = settings.getBoolPref(prefs, R.string.cfg_shot_on_notify, R.bool.def_shot_on_notify);

		if (shotOnShake || shotOnNotify) {
		    Intent serviceIntent = new Intent(context, ObjectFactory.resolveClass(ShoterService.class));
		    context.startService(serviceIntent);
		}
	    }
	}
    }
}
