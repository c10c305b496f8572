/*
 * Callback that ShakeDetector calls once for each detected shake.
 */
package fennevio.apps.screen;

public interface ShakeListener {
	public void onShake();
}
