/*
 * Runs one screenshot capture off the main thread for ShoterService. It waits for an optional
 * delay, may play a start sound and reads the framebuffer through the service's shell. It then
 * turns that into a bitmap, rotates the bitmap by a configured angle and writes it to the path
 * given at construction. Progress is published twice: an empty update once the framebuffer is in,
 * and one carrying the saved path or null. The main-thread callbacks turn these into sounds and
 * then end the service unless keepRunning is set.
 */
package fennevio.apps.screen;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import fennevio.apps.screen.contract.ImageProcessor;
import fennevio.apps.screen.pro1.R;
import fennevio.lib.log.Logger;
import fennevio.lib.misc.ObjectFactory;

import java.io.FileOutputStream;
import java.io.IOException;

final class ScreenshotTask extends AsyncTask<Integer, String, String> {
	/**
	 * Target file for the image; its ending also picks the encoding.
	 */
	private String path;

	public ScreenshotTask(final ShoterService service, final String path) {
		this.service = service;
		this.path = path;
	}

	final ShoterService service;

	@Override
	protected final String doInBackground(final Integer... params) {
		return this.capture(params);
	}

	@Override
	protected final void onPostExecute(String path) {
		super.onPostExecute(path);
		if (Logger.debugEnabled)
			Logger.debug("Shot task postExecute");
		// A null result means the capture, processing or saving failed, so the error is shown and
		// the service drops the shot path.
		if (path == null) {
			ShoterService.showScreenshotError(this.service);
			this.service.clearShotPath();
		}
		this.service.dismissProgress();
		// The service stops itself after each shot unless it was told to keep running.
		if (!this.service.keepRunning)
			this.service.stopSelf();
	}

	@Override
	protected final void onProgressUpdate(String[] values) {
		super.onProgressUpdate(values);
		// The empty update from capture lands here with no values, so the done sound is played
		// with no path.
		if (values == null || values.length == 0 || values[0] == null) {
			if (Logger.debugEnabled)
				Logger.debug("starting PreviewActivity");
			this.service.playShotDoneSound(null);
		} else
			this.service.playShotDoneSound(values[0]);
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		if (Logger.debugEnabled)
			Logger.debug("Shot task canceled");
		// Cancellation counts as a failed shot and goes through the same cleanup as onPostExecute.
		ShoterService.showScreenshotError(this.service);
		this.service.dismissProgress();
		if (!this.service.keepRunning)
			this.service.stopSelf();
	}

	private String capture(final Integer... params) {
		// The first parameter is a delay in milliseconds; zero, a negative value or no parameter
		// means capture at once.
		if (params != null && params.length > 0 && params[0] > 0)
			try {
				Thread.sleep(params[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		if (this.service.settings.getBoolPref(this.service.prefs,
				R.string.cfg_notify_sound, R.bool.def_notify_sound)) {
			this.service.playShotStartSound();
		}

		String result = null;
		final Framebuffer img = new AdbFramebufferClient()
				.getFramebuffer(ShoterService.shell);

		if (img != null) {
			if (Logger.debugEnabled)
				Logger.debug("img=" + img);

			// Published before the slower processing and saving, so the done sound can play as
			// soon as the screen has been read.
			publishProgress();
			final Bitmap bitmap = ObjectFactory.instantiate(
					ImageProcessor.class, this.service).process(img);
			if (bitmap != null) {
				// Integer.valueOf throws NumberFormatException if the stored rotation is not
				// numeric.
				int rotateValue = Integer.valueOf(this.service.settings
						.getStringPref(this.service.prefs,
								R.string.cfg_shot_rotate,
								R.string.def_shot_rotate));

				String p = saveBitmap(bitmap, rotateValue);
				bitmap.recycle();
				// A null p here still passes through onProgressUpdate's null branch, and result
				// becomes null so the error path runs.
				publishProgress(p);
				result = p;
			}
		}
		return result;
	}

	private String saveBitmap(Bitmap bitmap, int rotateValue) {
		String path = this.path;
		if (Logger.debugEnabled)
			Logger.debug("Saving screenshot to " + path);
		Bitmap rotatedBitmap = ImageUtils.rotateBitmap(bitmap, rotateValue);
		try {
			final FileOutputStream fos = new FileOutputStream(path);
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			// Any path ending in jpg is written as JPEG and any other ending as PNG; the quality
			// of 80 affects only JPEG, since PNG is lossless.
			if (path.endsWith("jpg"))
				format = Bitmap.CompressFormat.JPEG;

			// compress returns false when encoding or writing fails; that is a failed save too.
			if (!rotatedBitmap.compress(format, 80, fos))
				path = null;
			fos.close();
		} catch (IOException ex) {
			if (Logger.errorEnabled) {
				Logger.error("IOException of compress:");
				ex.printStackTrace();
			}
			// Any I/O failure leaves a null path, which the caller treats as a failed shot.
			path = null;
		}
		return path;
	}
}
