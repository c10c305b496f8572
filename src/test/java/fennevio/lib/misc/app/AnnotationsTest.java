/*
 * Checks that the Ex activity bases read class and field annotations. A content layout or
 * preference XML is loaded, annotated fields are filled with the matching views or preferences,
 * and click and change listeners reach the activity. Each nested screen is a minimal subclass
 * built through Robolectric's full setup, so binding happens during normal activity creation.
 */
package fennevio.lib.misc.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.misc.annotations.ContentLayout;
import fennevio.lib.misc.annotations.PreferenceBind;
import fennevio.lib.misc.annotations.PreferencesXml;
import fennevio.lib.misc.annotations.ViewBind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The activity annotations, on small callers over the app's own layouts. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {

    @ContentLayout(layoutResId = R.layout.lib_dialog_activity)
    public static class DialogScreen extends ExActivity {
        @ViewBind(viewId = R.id.positive_button) Button ok;
        @ViewBind(viewId = R.id.message, clickable = true) TextView message;
        /**
         * An id that is not in the bound layout leaves the field null instead of failing.
         */
        @ViewBind(viewId = R.id.tvMessage) TextView notInLayout;
        View clicked;

        @Override
        public void onClick(View v) { clicked = v; }
    }

    @ContentLayout(layoutResId = R.layout.preferences_activity)
    public static class ListScreen extends ExListActivity {
        @ViewBind(viewId = R.id.btn_donate) Button donate;
    }

    @PreferencesXml(layoutResId = R.xml.app_preferences, sharedPrefsName = "annotated")
    public static class PrefScreen extends ExPreferenceActivity {
        @PreferenceBind(key = R.string.cfg_debug, clickListener = true, changeListener = true) CheckBoxPreference debug;
        /**
         * app_name is not a preference key in the XML, and required = false lets this field stay
         * null.
         */
        @PreferenceBind(key = R.string.app_name, required = false, clickListener = true) Preference absent;
        Preference clicked;

        @Override
        public boolean onPreferenceClick(Preference p) { clicked = p; return true; }
    }

    @PreferencesXml(layoutResId = R.xml.app_preferences)
    public static class MissingPref extends ExPreferenceActivity {
        /**
         * With required left at its default, this unmatched key must make creation fail.
         */
        @PreferenceBind(key = R.string.app_name) Preference missing;
    }

    @Test
    public void exActivityLayoutAndViewBindings() {
        DialogScreen a = Robolectric.buildActivity(DialogScreen.class).setup().get();
        assertSame(a.findViewById(R.id.positive_button), a.ok);
        assertNull(a.notInLayout);
        // The test expects clicks on ok to reach onClick as well, although ok's binding does not
        // set clickable.
        a.ok.performClick();
        assertSame(a.ok, a.clicked);
        a.message.performClick();
        assertSame(a.message, a.clicked);
    }

    @Test
    public void exListActivityLayoutAndViewBindings() {
        ListScreen a = Robolectric.buildActivity(ListScreen.class).setup().get();
        assertSame(a.findViewById(R.id.btn_donate), a.donate);
        assertNotNull(a.getListView());
    }

    @Test
    public void exPreferenceActivityXmlBindingsAndListeners() {
        PrefScreen a = Robolectric.buildActivity(PrefScreen.class).setup().get();
        // sharedPrefsName chooses the preferences file that the manager reads and writes.
        assertEquals("annotated", a.getPreferenceManager().getSharedPreferencesName());
        assertSame(a.getPreferenceById(R.string.cfg_debug), a.debug);
        assertNull(a.absent);
        // The bound click listener forwards to the activity's onPreferenceClick.
        a.debug.getOnPreferenceClickListener().onPreferenceClick(a.debug);
        assertSame(a.debug, a.clicked);
        // the base change listener refuses changes
        assertFalse(a.debug.getOnPreferenceChangeListener().onPreferenceChange(a.debug, true));
        // Nothing was written under the unbound field's name in the named preferences file.
        assertFalse(a.getSharedPreferences("annotated", Context.MODE_PRIVATE).contains("missing"));

        // The failure arrives wrapped, so the loop walks the cause chain down to the
        // NullPointerException that carries the field's name.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(MissingPref.class).setup());
        Throwable cause = e;
        while (cause.getCause() != null && !(cause instanceof NullPointerException)) cause = cause.getCause();
        assertEquals("Field missing can't be initialized", cause.getMessage());
    }
}
