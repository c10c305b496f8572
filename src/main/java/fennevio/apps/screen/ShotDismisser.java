/*
 * Hides the thumbnail overlay after a delay, then toasts the saved file name and asks for a media
 * scan of the file.
 */
package fennevio.apps.screen;

import fennevio.apps.screen.overlay.PreviewOverlay;

import java.io.File;

final class ShotDismisser implements Runnable {
	final PreviewController controller;
	final String path;

	ShotDismisser(final PreviewController controller, final String path) {
		super();
		this.controller = controller;
		this.path = path;
	}

	@Override
	public final void run() {
		final PreviewOverlay popup = this.controller.previewWindow;
		// The field is cleared before hiding so the next showPreview builds a new overlay; if
		// reset has already cleared it, the toast and scan are skipped as well.
		this.controller.previewWindow = null;
		if (popup != null) {
			popup.hide();
			ShoterService.showSavedToast(this.controller.context, new File(this.path).getName());
			PreviewActivity.scanExternalStorage(this.controller.context, this.path);
		}

	}
}
