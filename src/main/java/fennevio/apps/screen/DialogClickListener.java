/*
 * Refreshes the owning AppActivity's views whenever any button of a dialog this listener is
 * attached to is clicked.
 */
package fennevio.apps.screen;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

	final AppActivity activity;
	
	DialogClickListener(AppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.updateViews();
	}

}
