package fennevio.apps.screen;

import android.view.View;

import fennevio.lib.misc.ObjectFactory;

/**
 * A tap on the thumbnail swaps it for the full preview activity.
 */
final class PreviewClickListener implements View.OnClickListener {

	final PreviewController mPctrl;
	final Runnable mDismiss;
	final String path;

	PreviewClickListener(final PreviewController pctrl,
			final Runnable dismisser, final String path) {
		super();
		this.mPctrl = pctrl;
		this.mDismiss = dismisser;
		this.path = path;
	}

	@Override
	public final void onClick(final View v) {
		// The pending auto-dismiss is cancelled before reset hides the overlay.
		ObjectFactory.cancelRunnable(this.mDismiss);
		this.mPctrl.reset();
		PreviewActivity.startPreview(this.mPctrl.context, this.path);
	}

}
