/*
 * Exercises SliderPreference and ColorPickerPreference through the app's settings screen. Each
 * test opens a preference's dialog, drives its widgets directly, closes it with a button, then
 * checks what was stored and what the list row shows. The helpers build a row view on demand,
 * imitate typing, and close a dialog while flushing the main looper so posted work has run.
 */
package fennevio.lib.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import fennevio.apps.screen.AppActivity;
import fennevio.apps.screen.Phone;
import fennevio.apps.screen.SettingsTest;
import fennevio.apps.screen.pro1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The slider and colour picker preferences, in the settings screen's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceWidgetsTest {
    AppActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static String widgetText(android.preference.Preference p, AppActivity a) {
        // getView with a null convertView inflates a fresh row, so the text shows the preference's
        // current value.
        View row = p.getView(null, a.getListView());
        return ((TextView) row.findViewById(R.id.library_widget_value)).getText().toString();
    }

    static void type(EditText field, String text) {
        field.setText(text);
        // The key event after setText imitates the keystroke that would have produced the text.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    static void close(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the test checks what was
        // stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sliderKeepsItsRangeResetsAndCommitsOnOk() {
        SliderPreference slider = (SliderPreference) activity.getPreferenceById(R.string.cfg_shot_on_click_delay);
        assertEquals("3 s", widgetText(slider, activity));
        SettingsTest.clickPreference(activity, slider);
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar seek = d.findViewById(R.id.library_seek_value);
        EditText value = d.findViewById(R.id.library_edit_value);
        // Max 14 with progress 2 for the default of 3 means value = progress + 1. The range is
        // therefore 1 to 15 s, and progress 10 shows as 11.
        assertEquals(14, seek.getMax());
        assertEquals(2, seek.getProgress());

        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 10, true);
        assertEquals("11", value.getText().toString());
        // Typed values outside the range are clamped: 99 moves the bar to its end (14, that is 15
        // s), and 0 moves it to its start.
        type(value, "99");
        assertEquals(14, seek.getProgress());
        type(value, "0");
        assertEquals(0, seek.getProgress());
        // Reset restores the default value of 3.
        d.findViewById(R.id.library_btn_reset).performClick();
        assertEquals("3", value.getText().toString());
        type(value, "9");
        close(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(9, slider.getSharedPreferences().getInt("shot_on_click_delay", 0));
        assertEquals("9 s", widgetText(slider, activity));

        SettingsTest.clickPreference(activity, slider);
        d = ShadowDialog.getLatestDialog();
        type((EditText) d.findViewById(R.id.library_edit_value), "12");
        // Cancel leaves the stored 9 untouched.
        close(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(9, slider.getSharedPreferences().getInt("shot_on_click_delay", 0));
        // the cancelled 12 is not what a later OK commits
        SettingsTest.clickPreference(activity, slider);
        close(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(9, slider.getSharedPreferences().getInt("shot_on_click_delay", 0));
    }

    @Test
    public void sliderWidgetTakesItsStyledAttributes() {
        SliderPreference slider = new SliderPreference(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.defaultValue, "40").addAttribute(R.attr.minValue, "30")
            .addAttribute(R.attr.prefix, "every ").addAttribute(R.attr.suffix, " min").build());
        // The row text is prefix, value and suffix joined with no added spaces, so the spaces come
        // from the attributes themselves.
        assertEquals("every 40 min", widgetText(slider, activity));
    }

    static void touch(View v, float x, float y) {
        // A view that has not been laid out has zero size, so it is given 30x200 first; y = 100 is
        // then half its height.
        if (v.getWidth() == 0) v.layout(0, 0, 30, 200);
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void colorPickerBarsPanelAndHexFieldPickTheColor() throws Exception {
        ColorPickerPreference picker = new ColorPickerPreference(activity, null);
        picker.setKey("color");
        picker.setDefaultValue(0xFF00FF00);
        ((PreferenceCategory) activity.getPreferenceScreen().getPreference(3)).addPreference(picker);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsTest.clickPreference(activity, picker);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText hex = d.findViewById(R.id.library_color_hex);
        // The hex field shows the stored colour as lowercase #aarrggbb, here the default green.
        assertEquals("#ff00ff00", hex.getText().toString());

        touch(d.findViewById(R.id.library_color_hsv_hue), 5, 100);
        // Touching halfway down the hue bar picks hue 180, which turns green into cyan.
        assertEquals("#ff00ffff", hex.getText().toString());
        touch(d.findViewById(R.id.library_color_hsv_value), 0, 0);
        // The top-left corner of the saturation-value panel gives white.
        assertEquals("#ffffffff", hex.getText().toString());
        touch(d.findViewById(R.id.library_color_hsv_alpha), 5, 100);
        // Halfway down the alpha bar gives alpha 0x80.
        assertEquals("#80ffffff", hex.getText().toString());

        hex.setText("#12");
        // Text that does not parse as a colour turns the field red; a valid #rrggbb restores its
        // normal colour.
        assertEquals(Color.RED, hex.getCurrentTextColor());
        hex.setText("#0000FF");
        assertNotEquals(Color.RED, hex.getCurrentTextColor());
        close(d, AlertDialog.BUTTON_NEGATIVE);
        // Cancelling stores nothing, even though the colour was changed in the dialog.
        assertFalse(picker.getSharedPreferences().contains("color"));

        SettingsTest.clickPreference(activity, picker);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.library_color_hex)).setText("#80FF0000");
        close(d, AlertDialog.BUTTON_POSITIVE);
        // An eight-digit #aarrggbb keeps its alpha when committed.
        assertEquals(0x80FF0000, picker.getSharedPreferences().getInt("color", 0));

        View row = picker.getView(null, activity.getListView());
        assertEquals(0x80FF0000, ((ColorDrawable) row.findViewById(R.id.library_color_value).getBackground()).getColor());
        picker.setEnabled(false);
        row = picker.getView(null, activity.getListView());
        // A disabled picker's swatch shows a fixed colour instead of the stored one.
        assertEquals(Color.argb(255, 42, 45, 42), ((ColorDrawable) row.findViewById(R.id.library_color_value).getBackground()).getColor());
    }
}
