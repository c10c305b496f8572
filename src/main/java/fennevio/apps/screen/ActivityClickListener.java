/*
 * Refreshes the owning AppActivity's views whenever a view this listener is attached to is
 * clicked.
 */
package fennevio.apps.screen;

import android.view.View;

final class ActivityClickListener implements View.OnClickListener {
	
	final AppActivity activity;
	
	ActivityClickListener(AppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
        activity.updateViews();
	}
}
