/*
 * Pauses the shake detector's accelerometer listening while the screen is off and resumes it when
 * the screen turns on. Nothing happens if the service has no detector.
 */
package fennevio.apps.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {

	final ShoterService service;

	ScreenStateReceiver(ShoterService service) {
		super();
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			if (this.service.shakeDetector != null)
				this.service.shakeDetector.unregister();
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			if (this.service.shakeDetector != null)
				this.service.shakeDetector.register();
		}
	}

}
