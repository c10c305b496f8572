/*
 * Robolectric tests of the settings screen that AppActivity shows. Every test starts from
 * Phone.boot and a stored first_run_version, so a launch shows no promo unless a test removes that
 * value. Taps go through clickPreference, which drives the list as a user's tap would and then
 * idles the main looper. Outcomes are read from Robolectric's shadows, whose started-service and
 * started-activity queues give up one intent per getNext call.
 */
package fennevio.apps.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.log.CrashReportActivity;
import fennevio.lib.preference.SliderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Collections;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        app = RuntimeEnvironment.getApplication();
        // Taken after boot cleared the cached AppSettings instance, so it comes from a fresh one.
        prefs = AppSettings.getInstance(app).getPreferences();
        // the promo has been seen for this version
        prefs.edit().putInt("first_run_version", 1).commit();
    }

    ActivityController<AppActivity> launch() {
        // setup() takes the activity through create, start and resume, so the screen is built and
        // the promo decided when it returns.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Reads a private int field declared on SliderPreference itself. o must be a SliderPreference,
     * else Field.getInt throws.
     */
    static int getInt(Object o, String field) throws Exception {
        Field f = SliderPreference.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(o);
    }

    @Test
    public void settingsScreenBindsThePreferencesAndSetsThemUp() throws Exception {
        // Read before the launch, so the asserts check a rise of exactly one rather than an
        // absolute count.
        int started = com.flurry.android.e.started, ended = com.flurry.android.e.ended;
        ActivityController<AppActivity> c = launch();
        AppActivity a = c.get();
        assertEquals("screenshoter", a.getPreferenceManager().getSharedPreferencesName());
        // Each row holds a preference's key id, then the minValue and maxValue it must have.
        int[][] ranges = {{R.string.cfg_shot_on_notify_delay, 1, 15}, {R.string.cfg_shot_on_click_delay, 1, 15},
            {R.string.cfg_delay_on_long_search, 0, 20}, {R.string.cfg_shake_sensitivity, 1, 20}};
        for (int[] r : ranges) {
            Preference slider = a.getPreferenceById(r[0]);
            assertEquals(r[1], getInt(slider, "minValue"));
            assertEquals(r[2], getInt(slider, "maxValue"));
        }
        // a fresh install's notification delay: its row, its dialog and OK give the default, 3
        Preference notifyDelay = a.getPreferenceById(R.string.cfg_shot_on_notify_delay);
        // The row is built with no view to convert, as the list does for a new row.
        View row = notifyDelay.getView(null, a.getListView());
        assertEquals("3 s", ((TextView) row.findViewById(R.id.library_widget_value)).getText().toString());
        clickPreference(a, notifyDelay);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Progress counts from minValue: the default 3 with a minimum of 1 puts the seek bar at 2.
        assertEquals(2, ((SeekBar) d.findViewById(R.id.library_seek_value)).getProgress());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets anything the OK click posted run before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The fallback is 0, so a pass proves that OK wrote 3 rather than a default being read
        // back.
        assertEquals(3, prefs.getInt("shot_on_notify_delay", 0));
        ListPreference preview = (ListPreference) a.getPreferenceById(R.string.cfg_show_shot_preview);
        assertEquals(4, preview.getEntries().length);
        assertEquals("Thumbnail with actions", preview.getEntries()[3]);
        // Robolectric's sensor manager starts with no accelerometer, so shake is disabled on this
        // first launch.
        assertFalse(a.getPreferenceById(R.string.cfg_shot_on_shake).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.btn_donate).getVisibility());
        assertEquals(started + 1, com.flurry.android.e.started);
        // Pausing and stopping the activity is what raises the second counter by one.
        c.pause().stop();
        assertEquals(ended + 1, com.flurry.android.e.ended);

        // The sensor is added after the first activity exists, so only the second launch can see
        // it.
        shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertTrue(launch().get().getPreferenceById(R.string.cfg_shot_on_shake).isEnabled());
    }

    @Test
    public void promoShowsOnceAVersionAndOpensTheMarket() {
        // Without the stored version the promo counts as unseen and shows on launch.
        prefs.edit().remove("first_run_version").commit();
        launch();
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(promo);
        TextView message = promo.findViewById(R.id.promo_message);
        assertTrue(message.getText().toString().startsWith("Try"));
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an ACTION_VIEW whose data names a package under
        // fennevio.apps., and it stores version 1 so the promo counts as seen.
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().contains("id=fennevio.apps."));
        assertEquals(1, prefs.getInt("first_run_version", -1));

        // Reset clears the latest dialog, so null after the next launch proves no promo showed
        // again.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void enableStartsTheServiceWithRootAndStopsIt() throws Exception {
        AppActivity a = launch().get();
        CheckBoxPreference enable = (CheckBoxPreference) a.getPreferenceById(R.string.cfg_virt_enable);
        // With root allowed, the first tap checks the box and starts ShoterService; the second tap
        // unchecks it and stops the service.
        clickPreference(a, enable);
        assertTrue(enable.isChecked());
        assertEquals(ShoterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        clickPreference(a, enable);
        assertFalse(enable.isChecked());
        assertEquals(ShoterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void enableWithoutRootShowsTheDialogAndStaysUnchecked() throws Exception {
        Phone.denyRoot(true);
        AppActivity a = launch().get();
        CheckBoxPreference enable = (CheckBoxPreference) a.getPreferenceById(R.string.cfg_virt_enable);
        clickPreference(a, enable);
        // The tap is refused: the box stays unchecked, no service intent is queued and the no-root
        // message is shown.
        assertFalse(enable.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.no_root_access_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // shot now refuses the same way
        ShadowAlertDialog.reset();
        // Shot now meets the same refusal: a new dialog and no service start.
        clickPreference(a, a.getPreferenceById(R.string.cfg_virt_shot_on_click));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resumeMirrorsWhetherTheServiceRuns() {
        ActivityController<AppActivity> c = launch();
        CheckBoxPreference enable = (CheckBoxPreference) c.get().getPreferenceById(R.string.cfg_virt_enable);
        assertFalse(enable.isChecked());
        // A RunningServiceInfo naming ShoterService makes the shadow ActivityManager report that
        // service as running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ShoterService.class);
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
            .setServices(Collections.singletonList(info));
        // Pausing then resuming the same activity is enough for the box to follow the running
        // service; no new launch is needed.
        c.pause().resume();
        assertTrue(enable.isChecked());
    }

    @Test
    public void aChangedSettingRestartsTheEnabledService() {
        AppActivity a = launch().get();
        CheckBoxPreference enable = (CheckBoxPreference) a.getPreferenceById(R.string.cfg_virt_enable);
        Preference sound = a.getPreferenceById(R.string.cfg_notify_sound);
        Preference delay = a.getPreferenceById(R.string.cfg_shot_on_click_delay);
        // While the service is disabled, the change is still accepted but nothing is started.
        assertTrue(a.onPreferenceChange(sound, false));
        assertNull(shadowOf(app).getNextStartedService());

        // setChecked doesn't pass through onPreferenceChange, so it starts nothing itself; the
        // start seen next comes from the sound change.
        enable.setChecked(true);
        assertTrue(a.onPreferenceChange(sound, false));
        // getNextStartedService consumes the intent it returns, so the later assert sees only the
        // start that the delay change causes.
        assertNotNull(shadowOf(app).getNextStartedService());
        // the configurator keeps delays as they are, so the change is taken
        assertTrue(a.onPreferenceChange(delay, 7));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shotNowSendsTheClickActionToTheService() throws Exception {
        AppActivity a = launch().get();
        clickPreference(a, a.getPreferenceById(R.string.cfg_virt_shot_on_click));
        Intent shot = shadowOf(app).getNextStartedService();
        assertEquals("fennevio.apps.screen.SHOT_ON_CLICK", shot.getAction());
        // The click action is sent as an explicit intent addressed to ShoterService.
        assertEquals(ShoterService.class.getName(), shot.getComponent().getClassName());
    }

    @Test
    public void createShortcutBroadcastsTheLauncherInstall() throws Exception {
        AppActivity a = launch().get();
        clickPreference(a, a.getPreferenceById(R.string.cfg_virt_create_shortcut));
        // The most recent broadcast is the one this tap sent.
        Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        // The shortcut carries a SHOT_NOW intent, a fixed label and an icon given by its resource
        // name.
        Intent shotNow = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("fennevio.apps.screen.SHOT_NOW", shotNow.getAction());
        assertEquals("Shot now", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.ic_app), icon.resourceName);
    }

    @Test
    public void sendDebugDataOpensTheNonFatalReport() throws Exception {
        AppActivity a = launch().get();
        clickPreference(a, a.getPreferenceById(R.string.cfg_virt_send_debug));
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        // The default passed is true, so false shows the report is explicitly marked non-fatal.
        assertFalse(report.getBooleanExtra("crash_fatal", true));
    }

    @Test
    public void aboutAndLicenseShowTheirHtml() throws Exception {
        AppActivity a = launch().get();
        clickPreference(a, a.getPreferenceById(R.string.cfg_virt_about));
        // Both dialogs show their text in a view with id tvMessage; only its opening word is
        // checked.
        TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        assertTrue(about.getText().toString().startsWith("Screenshot"));
        clickPreference(a, a.getPreferenceById(R.string.cfg_virt_license));
        TextView license = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        assertTrue(license.getText().toString().startsWith("License"));
    }

    /** A tap on the preference's row of the settings list. */
    public static void clickPreference(AppActivity a, Preference p) {
        PreferenceScreen root = a.getPreferenceScreen();
        // The root adapter lists the categories and their preferences as one flat list, so p is
        // found by identity at its position there.
        ListAdapter adapter = root.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                // Calls the same handler a list tap reaches, with p's position and id.
                root.onItemClick(a.getListView(), null, i, adapter.getItemId(i));
                // Idling runs whatever the click posted before the caller checks its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A preference that isn't in the list fails the test and reports its key.
        fail("not on the screen: " + p.getKey());
    }
}
