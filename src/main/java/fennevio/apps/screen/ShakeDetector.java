/*
 * Watches the accelerometer and reports a shake when the change in readings is fast enough for
 * several samples in a row. Samples closer together than a fixed interval are dropped. Each kept
 * sample turns the change since the last kept one into a speed value, and strong samples are
 * counted. The count resets after half a second without a strong sample. A shake fires once three
 * strong samples have been counted and a one-second cooldown since the last shake has passed. The
 * listener starts when the detector is built and can be stopped and restarted with unregister and
 * register.
 */
package fennevio.apps.screen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

import fennevio.lib.log.Logger;

public final class ShakeDetector implements SensorListener {

	/**
	 * Longest gap allowed between strong samples before the count starts over.
	 */
	private static final int MOVE_FILTER_TIME_MILLIS = 500;
	/**
	 * Minimum time between two reported shakes.
	 */
	private static final int SHAKE_COOLDOWN_MILLIS = 1000;
	private static final int MIN_VALID_SHAKE_COUNT = 3;
	/**
	 * Minimum spacing of evaluated samples; readings arriving sooner are ignored entirely and not
	 * stored as the last values.
	 */
	private static final int UPDATE_MS_DELAY = 130;
	/**
	 * Speed that a sample must exceed to count as strong, before any sensitivity scaling.
	 */
	private static final int DEFAULT_SHAKE_THRESHOLD = 800;

	private ShakeListener listener;
	/**
	 * With lastSampleTime at 0, the first sample's time difference is the whole epoch time, so its
	 * speed is tiny and it only seeds the last values.
	 */
	private float lastX = -1;
	private float lastY = -1;
	private float lastZ = -1;
	private long lastSampleTime;
	private long lastMoveTime;
	private long lastTriggerTime = 0;
	private int shakeCount = 0;

	private Context context;
	private int shakeThreshold = DEFAULT_SHAKE_THRESHOLD;
	private SensorManager sensorManager;

	public ShakeDetector(Context context) {
		super();
		this.context = context;
		this.shakeThreshold = DEFAULT_SHAKE_THRESHOLD;
		this.register();
	}

	public final void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	/**
	 * Checks for a sensor service and an accelerometer without registering any listener.
	 */
	public static boolean isSupported(Context context) {
		boolean supported = true;

		SensorManager sensorMgr = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		if (sensorMgr == null) {
			Logger.error("ShakeDetector: %s",
					new UnsupportedOperationException("Sensors not supported"));
			supported = false;
		} else {
			if (sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
				Logger.error(
						"ShakeDetector: %s",
						new UnsupportedOperationException(
								"Accelerometer not supported"));
				supported = false;
			}
		}
		return supported;
	}

	/**
	 * The argument is a fraction, not a whole percent; for example 0.5 gives a threshold of 400,
	 * which is easier to reach, and 1.5 gives 1200.
	 */
	public final void setSensitivity(float percent) {
		this.shakeThreshold = Math
				.round(percent * DEFAULT_SHAKE_THRESHOLD);
	}

	/**
	 * Returns false when sensors or the accelerometer are missing; on a failed registration it
	 * unregisters again so no half-registered listener stays.
	 */
	public final boolean register() {
		boolean supported = true;
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			Logger.error("ShakeDetector: %s",
					new UnsupportedOperationException("Sensors not supported"));
			supported = false;
		} else {
			final boolean accelSupported = sensorManager.registerListener(this,
					SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);

			if (!accelSupported) {
				sensorManager.unregisterListener(this,
						SensorManager.SENSOR_ACCELEROMETER);
				Logger.error(
						"ShakeDetector: %s",
						new UnsupportedOperationException(
								"Accelerometer not supported"));
				supported = false;
			}
		}
		return supported;
	}

	public final void unregister() {
		if (sensorManager != null) {
			sensorManager
					.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
			// Clearing the manager makes repeated unregister calls do nothing.
			sensorManager = null;
		}
	}

	@Override
	public final void onAccuracyChanged(int sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(int sensor, float[] values) {
		if (sensor != SensorManager.SENSOR_ACCELEROMETER)
			return;
		long now = System.currentTimeMillis();

		// Only strong samples update lastMoveTime, so the count lapses half a second after the
		// last one.
		if ((now - this.lastMoveTime) > MOVE_FILTER_TIME_MILLIS) {
			if (Logger.debugEnabled && this.shakeCount > 0)
				Logger.debug("Shake reset");
			this.shakeCount = 0; // no movement for too long, reset count and continue
		}
		if (now - lastSampleTime > UPDATE_MS_DELAY) {
			long timeDiff = now - lastSampleTime;
			float dx = values[0] - lastX;
			float dy = values[1] - lastY;
			float dz = values[2] - lastZ;
			// The speed is the length of the change vector divided by the elapsed milliseconds,
			// times 10000; for example a change of 13 over 150 ms gives about 867, which is over
			// the default 800.
			double speed = Math.sqrt(dx * dx + dy * dy + dz * dz)
					/ timeDiff * 10000;

			if (speed > this.shakeThreshold) {
				if (Logger.debugEnabled) {
					Logger.debug(
							"speed:" + speed 
							+ " time from last:" + (now - lastSampleTime)
							+ " shakeCount:" + this.shakeCount);
				}

				// Samples at 0, 140 and 280 ms, each over the threshold, fire on the third if more
				// than 1000 ms have passed since the last shake; during the cooldown the count
				// keeps growing and fires on the first strong sample after it.
				if (++this.shakeCount >= MIN_VALID_SHAKE_COUNT
						&& now - this.lastTriggerTime > SHAKE_COOLDOWN_MILLIS) {
					this.lastTriggerTime = now;
					this.shakeCount = 0;
					if (this.listener != null) {
						this.listener.onShake();
					}
				}
				this.lastMoveTime = now;
			}

			this.lastSampleTime = now;
			this.lastX = values[0];
			this.lastY = values[1];
			this.lastZ = values[2];
		}
	}
}
