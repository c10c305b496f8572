/*
 * Decides what the user sees after each screenshot, based on a preview-mode preference: a toast
 * only, a small thumbnail overlay, or the full preview activity. onShot calls handle, which reads
 * the mode fresh each time and dispatches. The thumbnail overlay is held in previewWindow, a field
 * that ShotDismisser and reset also clear, so one overlay is reused until someone sets the field
 * to null. In thumbnail mode a ShotDismisser is scheduled to hide the overlay later, and a tap
 * listener cancels that task and opens the full preview.
 */
package fennevio.apps.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import fennevio.apps.screen.contract.ShotHandler;
import fennevio.apps.screen.contract.ShotNotifier;
import fennevio.apps.screen.overlay.PreviewOverlay;
import fennevio.apps.screen.pro1.R;
import fennevio.lib.misc.ObjectFactory;
import fennevio.lib.misc.utils.StringUtils;

import java.io.File;

public class PreviewController implements ShotHandler, ShotNotifier {

	public Context context;
	protected AppSettings settings;
	protected int previewMode;
	public PreviewOverlay previewWindow;

	public PreviewController(Context context) {
		super();
		this.context = context;
		this.settings = AppSettings.getInstance(this.context);
	}

	@Override
	public boolean handle(String path) {
		final SharedPreferences prefs = this.settings.getPreferences();
		// The mode is stored as text, so a non-numeric value makes parseInt throw
		// NumberFormatException.
		previewMode = Integer.parseInt(this.settings.getStringPref(prefs,
				R.string.cfg_show_shot_preview, R.string.def_show_shot_preview));

		if (previewMode == 0) {
			// toast only
			if (path != null) {
				ShoterService.showSavedToast(this.context, new File(path)
						.getName());
				// Asking for a media scan makes the new file visible to gallery apps without
				// waiting for a system rescan.
				PreviewActivity.scanExternalStorage(ObjectFactory.getAppContext(), path);
			}
		} else if (previewMode == 1) {
			// thumbnail overlay
			Runnable dismisser = StringUtils.isEmpty(path) ? null
					: new ShotDismisser(this, path);
			View.OnClickListener pviewListener = StringUtils.isEmpty(path) ? null
					: new PreviewClickListener(this, dismisser, path);
			this.showPreview(path, pviewListener, dismisser);

		} else if (previewMode == 2) {
			// full preview activity
			if (path != null)
				PreviewActivity.startPreview(context, path);
			else
				PreviewActivity.startPreview(this.context, null);
		} else
			// unknown mode: no preview
			return false;

		return true;
	}

	@Override
	public final void onShot(String path) {
		handle(path);
	}

	@Override
	public final void onShot() {
		handle(null);
	}

	@Override
	public final void reset() {
		// Sets previewWindow to null after hiding, so the next showPreview builds and sizes a
		// fresh overlay.
		PreviewActivity.finishCurrent();
		if (this.previewWindow != null)
		{
			this.previewWindow.hide();
			this.previewWindow = null;
		}
	}

	protected final void showPreview(final String imagePath,
			final View.OnClickListener listener, final Runnable autoDismissTask) {
		// The overlay is made and sized only once; for example a 1080x1920 display gives
		// (int)(1080/3.5)=308 by (int)(1920/3.5)=548 pixels.
		if (this.previewWindow == null) {
			this.previewWindow = new PreviewOverlay(this.context);
			this.previewWindow.moveToCorner();
			this.previewWindow.inflateThumbnail();
			Display display = this.previewWindow.getDisplay();
			final int pviewW = (int) (display.getWidth() / 3.5);
			final int pviewH = (int) (display.getHeight() / 3.5);
			this.previewWindow.setSize(pviewW, pviewH);
			this.previewWindow.resetMargins();
		}
		this.previewWindow.show();

		// Clearing the listener keeps a tap from opening a shot from an earlier call when this
		// call has no image.
		if (StringUtils.isEmpty(imagePath))
			this.previewWindow.setOnClickListener(null);
		else {
			this.previewWindow.setOnClickListener(listener);
			Display display = this.previewWindow.getDisplay();
			// Decoding and rotating run on the calling thread, so a large image delays that thread
			// for as long as this takes.
			final Bitmap rotatedBitmap = ImageUtils.rotateBitmap(BitmapFactory.decodeFile(imagePath), ImageUtils.getDisplayRotation(display));
			ImageView imgv = (ImageView) this.previewWindow.findImageView();
			imgv.setImageBitmap(rotatedBitmap);

			// The dismisser is scheduled only after an image is shown.
			if (autoDismissTask != null)
				ObjectFactory.runDelayed(autoDismissTask);
		}

	}

}
