/*
 * Holds bitmap helpers for turning a captured or loaded image to match how it should be shown.
 * getDisplayRotation turns the display's current rotation into a negative angle in degrees.
 * rotateBitmap takes that angle, or a configured one, and returns a transformed copy.
 */
package fennevio.apps.screen;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import fennevio.lib.log.Logger;

public final class ImageUtils {

	public ImageUtils() {
		super();
	}

	public static Bitmap rotateBitmap(Bitmap b, int angle) {
		Logger.debug("Rotating screenshot to %d degrees", angle);
		if (angle != 0) {
			Matrix m = new Matrix();
			m.reset();
			// The centers are used only by the rotation branch; the flips scale around the origin,
			// and createBitmap then moves the result back into view.
			final int centerW = b.getWidth() / 2, centerH = b.getHeight() / 2;
			switch (angle) {
			// 361 and 362 lie outside any real angle, so they can act as flip codes and never be
			// taken for a rotation.
			case 361: // horizontally flipped
				m.postScale(-1, 1);
				break;
			case 362: // vertically flipped
				m.postScale(1, -1);
				break;
			default:
				// clockwise rotate
				m.postRotate(angle, centerW, centerH);
				break;
			}

			final Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0,
					b.getWidth(), b.getHeight(), m, true);
			// The input is recycled when a new bitmap is made, so callers must not use the passed
			// bitmap after a non-zero angle.
			b.recycle();
			return rotatedBitmap;
		} else
			return b;
	}
	
	/**
	 * Negative angles counter the display's turn; for example ROTATION_90 gives -90, which
	 * postRotate applies as 90 degrees anticlockwise.
	 */
	public static int getDisplayRotation(final Display display) {
		int displayOrientation;
		// getRotation exists only from API 8; older releases offer only getOrientation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			displayOrientation = display.getRotation();
		else
			displayOrientation = display.getOrientation();
		
		Logger.debug("displayOrientation: %d", displayOrientation);
		int rotationAngle = 0;
		switch (displayOrientation) {
		case Surface.ROTATION_270:
			rotationAngle = -270;
			break;
		case Surface.ROTATION_180:
			rotationAngle = -180;
			break;
		case Surface.ROTATION_90:
			rotationAngle = -90;
			break;
		default:
			rotationAngle = 0;
		}
		return rotationAngle;
	}

}
