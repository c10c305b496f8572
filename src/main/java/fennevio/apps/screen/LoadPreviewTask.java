/*
 * Loads a saved screenshot off the main thread and shows it in PreviewActivity. doInBackground
 * decodes the file named by the first parameter, and onPostExecute, on the main thread, either
 * fills in the preview views or reports an error and closes the activity.
 */
package fennevio.apps.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.log.Logger;

final class LoadPreviewTask extends AsyncTask<String, Void, Bitmap> {
	final PreviewActivity activity;

	LoadPreviewTask(PreviewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected final Bitmap doInBackground(String... params) {
		Logger.debug("Loading screenshot from file %s", params[0]);
		// decodeFile gives null when the file is missing or not a decodable image, which sends
		// onPostExecute into the error branch.
		return BitmapFactory.decodeFile(params[0]);
	}

	@Override
	protected final void onPostExecute(Bitmap b) {
		super.onPostExecute(b);
		if (b != null) {
			Logger.debug("Screenshot loaded");

			// get current rotation
			Display display = activity.getWindow().getWindowManager()
					.getDefaultDisplay();
			// The image is turned against the current display rotation so it appears upright
			// relative to how the screen is held now.
			final Bitmap rotatedBitmap = ImageUtils.rotateBitmap(b,
					ImageUtils.getDisplayRotation(display));

			this.activity.previewImage.setImageBitmap(rotatedBitmap);
			this.activity.progressView.setVisibility(View.GONE);
			this.activity.messageView.setVisibility(View.VISIBLE);
			// The save buttons are enabled only after an image is in place, so nothing can be
			// saved from an empty preview.
			this.activity.findViewById(R.id.btn_save_local).setEnabled(true);
			this.activity.findViewById(R.id.btn_save_remote).setEnabled(true);
		} else {
			Logger.debug("Screenshot load failed");
			ShoterService.showScreenshotError(this.activity);
			// Without an image the activity has nothing to show, so it is closed right after the
			// error is reported.
			PreviewActivity.finishCurrent();
		}

	}

}
