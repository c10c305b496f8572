/*
 * Callback for HsvAlphaSelectorView touches, receiving the new alpha from 0 to 255.
 */
package fennevio.lib.preference.widgets;

public interface OnAlphaChangedListener {

    void onAlphaChanged( int alpha );
}
