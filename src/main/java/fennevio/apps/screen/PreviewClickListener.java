/*
 * Opens the full preview activity for one saved shot when the thumbnail overlay is tapped.
 */
package fennevio.apps.screen;

import android.view.View;

import fennevio.lib.misc.ObjectFactory;

final class PreviewClickListener implements View.OnClickListener {

	final PreviewController controller;
	final Runnable dismisser;
	final String path;

	PreviewClickListener(final PreviewController controller,
			final Runnable dismisser, final String path) {
		super();
		this.controller = controller;
		this.dismisser = dismisser;
		this.path = path;
	}

	@Override
	public final void onClick(final View v) {
		// The pending auto-dismiss task is cancelled first so it cannot hide the overlay, toast or
		// rescan after the user has moved to the full preview.
		ObjectFactory.cancelRunnable(this.dismisser);
		// Reset hides the thumbnail overlay and closes any preview activity already open before a
		// new one starts.
		this.controller.reset();
		PreviewActivity.startPreview(this.controller.context, this.path);
	}

}
