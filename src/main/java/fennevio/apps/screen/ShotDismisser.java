package fennevio.apps.screen;

import fennevio.apps.screen.overlay.PreviewOverlay;

import java.io.File;

/**
 * Runs after the thumbnail delay. It hides the overlay, then shows the saved toast and rescans
 * storage.
 */
final class ShotDismisser implements Runnable {
	final PreviewController mPctrl;
	final String path;

	ShotDismisser(final PreviewController pctrl, final String path) {
		super();
		this.mPctrl = pctrl;
		this.path = path;
	}

	@Override
	public final void run() {
		final PreviewOverlay popup = this.mPctrl.previewWindow;
		// The field is cleared before hiding, so a later run finds null and does nothing.
		this.mPctrl.previewWindow = null;
		if (popup != null) {
			popup.hide();
			ShoterService.showSavedToast(this.mPctrl.context, new File(this.path).getName());
			PreviewActivity.scanExternalStorage(this.mPctrl.context, this.path);
		}

	}
}
