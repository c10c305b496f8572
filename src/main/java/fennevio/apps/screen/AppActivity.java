/*
 * Settings screen for the screenshot service. It binds the preference widgets, registers itself as
 * their change and click listener, and starts, stops or restarts ShoterService as settings change.
 * Changes to the delay sliders pass through the ActivityConfigurator's transform, and any value it
 * alters is rejected with a purchase prompt. onResume syncs the enable checkbox with whether the
 * service is running. bindDialog fills the About and License dialogs from raw HTML, and the first
 * launch of each newer version code shows the promo dialog.
 */
package fennevio.apps.screen;

import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fennevio.apps.screen.contract.ActivityConfigurator;
import fennevio.apps.screen.contract.KeyProvider;
import fennevio.apps.screen.pro1.R;
import fennevio.lib.log.Logger;
import fennevio.lib.misc.ObjectFactory;
import fennevio.lib.misc.annotations.ContentLayout;
import fennevio.lib.misc.annotations.PreferenceBind;
import fennevio.lib.misc.annotations.PreferencesXml;
import fennevio.lib.misc.app.ExPreferenceActivity;
import fennevio.lib.misc.preference.CustomDialogPreference;
import fennevio.lib.misc.preference.DialogBinder;
import fennevio.lib.misc.utils.RawResourceUtils;
import fennevio.lib.misc.utils.ServiceUtils;
import fennevio.lib.preference.SliderPreference;

@ContentLayout(layoutResId = R.layout.preferences_activity)
@PreferencesXml(layoutResId = R.xml.app_preferences, sharedPrefsName = "screenshoter")
public class AppActivity extends ExPreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener, DialogBinder {

    @PreferenceBind(key = R.string.cfg_virt_enable)
    private CheckBoxPreference mEnablePref;

    @PreferenceBind(key = R.string.cfg_virt_shot_on_click)
    private Preference mShotNowPref;

    @PreferenceBind(key = R.string.cfg_virt_send_debug)
    private Preference mSendDebugPref;

    @PreferenceBind(key = R.string.cfg_virt_create_shortcut)
    private Preference mCreateShortcutPref;

    @PreferenceBind(key = R.string.cfg_virt_license)
    private CustomDialogPreference mLicensePref;

    @PreferenceBind(key = R.string.cfg_virt_about)
    private CustomDialogPreference mAboutPref;

    private boolean serviceStarted;
    /**
     * Created in onCreate. onPreferenceChange relies on its transform to police delay values, and
     * updateViews calls its configure again.
     */
    private ActivityConfigurator demoChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	PreferenceScreen root = getPreferenceScreen();
	int rootCount = root.getPreferenceCount();
	// Every top-level entry of the screen is cast to PreferenceCategory, so the XML must nest all
	// preferences in categories. Only the categories' direct children get this activity as change
	// listener.
	for (int idx1 = 0; idx1 < rootCount; idx1++) {

	    PreferenceCategory category = (PreferenceCategory) root.getPreference(idx1);
	    int prefCount = category.getPreferenceCount();
	    for (int idx2 = 0; idx2 < prefCount; idx2++) {
		Preference pref = category.getPreference(idx2);
		pref.setOnPreferenceChangeListener(this);
	    }
	}

	// Shake capture can't be toggled on devices where ShakeDetector reports no support. setEnabled
	// leaves the stored value as it is.
	Preference pref = getPreferenceById(R.string.cfg_shot_on_shake);
	pref.setEnabled(ShakeDetector.isSupported(this));

	mShotNowPref.setOnPreferenceClickListener(this);
	mCreateShortcutPref.setOnPreferenceClickListener(this);

	mLicensePref.setBinder(this);
	mAboutPref.setBinder(this);

	mSendDebugPref.setOnPreferenceClickListener(this);

	// The donate button is optional in the layout, so a layout without btn_donate simply gets no
	// listener.
	Button btnDonate = (Button) findViewById(R.id.btn_donate);
	if (btnDonate != null) {
	    btnDonate.setOnClickListener(new ActivityClickListener(this));
	}

	demoChecker = (ActivityConfigurator) ObjectFactory.instantiate(ActivityConfigurator.class, this);

	Resources resources = getResources();

	// This slider's default is set again from resources. Delay ranges are 1..15 here, 0..20 for
	// the long search delay, and 1..20 for shake sensitivity.
	SliderPreference slider = (SliderPreference) getPreferenceById(R.string.cfg_shot_on_notify_delay);
	slider.setDefaultValue(resources.getInteger(R.integer.def_shot_on_notify_delay));
	slider.setMinValue(1);
	slider.setMaxValue(15);

	slider = (SliderPreference) getPreferenceById(R.string.cfg_shot_on_click_delay);
	slider.setMinValue(1);
	slider.setMaxValue(15);

	slider = (SliderPreference) getPreferenceById(R.string.cfg_delay_on_long_search);
	slider.setMinValue(0);
	slider.setMaxValue(20);

	slider = (SliderPreference) getPreferenceById(R.string.cfg_shake_sensitivity);
	slider.setMinValue(1);
	slider.setMaxValue(20);

	ListPreference listPref = (ListPreference) getPreferenceById(R.string.cfg_show_shot_preview);
	listPref.setEntries(R.array.pref_show_shot_preview_titles);
	listPref.setEntryValues(R.array.cfg_show_shot_preview_values);

	// Runs after the sliders and the list are set up, so nothing above overwrites what configure
	// applies to them.
	demoChecker.configure(this);

	// checkFirstRun also records the current version, so the promo shows once per newer version
	// code rather than once ever.
	if (checkFirstRun()) {
	    PromoDialog.showPromo(this);
	}
    }

    /**
     * Compares the installed version code with the one stored under first_run_version, which is -1
     * when absent. The first launch with code 12 gives 12 > -1, stores 12 and returns true. The
     * next launch gives 12 > 12 and returns false. After an update to 13 it returns true once
     * more. A failed package lookup returns false.
     */
    private boolean checkFirstRun() {
	SharedPreferences prefs = AppSettings.getInstance(this).getPreferences();

	final String CFG_FIRST_RUN_VERSION = "first_run_version";

	int versionAtFirstRun = prefs.getInt(CFG_FIRST_RUN_VERSION, -1);

	try {
	    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

	    if (info.versionCode > versionAtFirstRun) {
		// commit writes before returning, so a second call in the same launch already sees the new
		// code and returns false.
		prefs.edit().putInt(CFG_FIRST_RUN_VERSION, info.versionCode).commit();
		return true;
	    }
	} catch (Exception e) {
	    // do nothing
	}

	return false;
    }

    @Override
    protected void onResume() {
	super.onResume();
	ShoterService.checkRootAccess(this, true);
	// The checkbox mirrors the real service state each time the screen returns, since the service
	// may have started or stopped meanwhile. setChecked does not call the change listener, so this
	// does not itself start or stop anything.
	boolean running = ServiceUtils.isServiceRunning(this, ObjectFactory.resolveClass(ShoterService.class));
	mEnablePref.setChecked(running);
    }

    @Override
    protected void onStart() {
	super.onStart();
	KeyProvider keyProvider = ObjectFactory.instantiate(KeyProvider.class, this);
	com.flurry.android.e.a();
	com.flurry.android.e.a(this, keyProvider.getKey());
    }

    @Override
    protected void onStop() {
	com.flurry.android.e.a(this);
	super.onStop();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

	String key = preference.getKey();

	// Only the three delay sliders go through transform; shake sensitivity does not. If transform
	// gives back a different number (say 5 for a chosen 10), the change is refused outright and a
	// dialog offers the full version instead of storing a clipped value.
	if (value != null
		&& ( getString(R.string.cfg_delay_on_long_search).equals(key) || getString(R.string.cfg_shot_on_click_delay).equals(key) || getString(R.string.cfg_shot_on_notify_delay)
			.equals(key))) {
	    int intValue = (Integer) value;
	    int trValue = demoChecker.transform(intValue);
	    if (trValue != intValue) {
		new Builder(this).setTitle(R.string.app_name).setMessage(R.string.demo_delay_limit_message)
			.setPositiveButton(R.string.buy_full, new DialogClickListener(this)).setNegativeButton(R.string.no_thanks, null).create().show();
		return false;
	    }
	}

	if (preference == mEnablePref) {

	    // A null value skips both branches and reaches the final return true without touching the
	    // service.
	    Boolean boolValue = (Boolean) value;

	    if (boolValue != null) {
		if (!boolValue) {
		    if (Logger.debugEnabled) {
			Logger.debug("Stopping ShooterService");
		    }
		    ShoterService.stop(this);
		} else {
		    // Turning the service on needs root access. Without it the dialog explains why, and
		    // returning false keeps the box unchecked.
		    serviceStarted = ShoterService.checkRootAccess(this, false);

		    if (!serviceStarted) {
			showNoRootDialog();
			return false;
		    }

		    if (Logger.debugEnabled) {
			Logger.debug("Starting ShooterService");
		    }

		    ShoterService.start(this);
		}

		return true;
	    }
	} else if (mEnablePref.isChecked()) { // if service started - update settings
	    ShoterService.start(this);
	}

	return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
	boolean result = false;

	if (preference == mShotNowPref) {
	    serviceStarted = ShoterService.checkRootAccess(this, true);

	    if (!serviceStarted) {
		showNoRootDialog();
	    } else {
		// Uses the same SHOT_ON_CLICK action that CreateShortcutActivity sends when the
		// home-screen shortcut is tapped.
		Intent intent = new Intent(this, ObjectFactory.resolveClass(ShoterService.class));
		intent.setAction("fennevio.apps.screen.SHOT_ON_CLICK");

		startService(intent);

		result = true;
	    }

	} else if (preference == mCreateShortcutPref) {

	    Intent shortCutIntent = CreateShortcutActivity.createShortcutIntent(this);
	    // createShortcutIntent builds only the shortcut extras. Giving it the INSTALL_SHORTCUT
	    // action and broadcasting it asks the launcher to add the icon directly, whereas
	    // CreateShortcutActivity returns the same intent as an activity result.
	    shortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

	    sendBroadcast(shortCutIntent);

	    result = true;

	} else if (preference == mSendDebugPref) {

	    Logger.reportNonFatal(this, "SEND_DEBUG_DATA");

	    result = true;
	}

	return result;
    }

    /**
     * Package-private hook that reapplies the configurator to this screen after creation.
     */
    void updateViews() {
	demoChecker.configure(this);
    }

    private void showNoRootDialog() {
	Builder b = new Builder(this);
	b.setTitle(R.string.app_name);
	b.setMessage(R.string.no_root_access_message);
	b.setPositiveButton(R.string.btn_close, null);
	b.show();
    }

    @Override
    public final void bindDialog(Preference preference, View rootView) {
	if (preference == mAboutPref) {
	    showRawHtml(rootView, R.raw.about);
	} else if (preference == mLicensePref) {
	    showRawHtml(rootView, R.raw.license);
	}
    }

    /**
     * The dialog layout must contain a TextView with id tvMessage. The raw resource is read as
     * text and rendered as basic HTML.
     */
    private void showRawHtml(View rootView, int rawResId) {
	TextView tv = (TextView) rootView.findViewById(R.id.tvMessage);
	String html = RawResourceUtils.readRawResource(this, rawResId);
	tv.setText(Html.fromHtml(html));
    }
}
