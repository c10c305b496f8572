/*
 * Callback for HsvColorValueView touches, receiving saturation and value, each from 0 to 1.
 */
package fennevio.lib.preference.widgets;

public interface OnSaturationValueChangedListener {

    void onSaturationValueChanged( float saturation, float value );
}
