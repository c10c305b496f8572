/*
 * Callback for HsvHueSelectorView touches, receiving a hue from 0 to 360 degrees.
 */
package fennevio.lib.preference.widgets;

public interface OnHueChangedListener {

    void onHueChanged( float hue );
}
