/*
 * PreferenceActivity base that in onCreate applies ContentLayout and then loads the single
 * PreferencesXml resource of its hierarchy. It binds ViewBind fields after each setContentView and
 * PreferenceBind fields after each preferences load. It acts as click, preference-click and
 * preference-change listener for bound items; the default handlers do nothing and return false.
 */
package fennevio.lib.misc.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import fennevio.lib.misc.app.helper.ActivityHelper;

public class ExPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.applyContentLayout(this);
        // Runs after the content layout, so any content view is set before preferences load; the
        // reflective load goes through the override below and so binds preference fields.
        ActivityHelper.applyPreferencesXml(this);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        ActivityHelper.applyViewBindings(this, ExPreferenceActivity.class);
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        ActivityHelper.applyViewBindings(this, ExPreferenceActivity.class);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        ActivityHelper.applyViewBindings(this, ExPreferenceActivity.class);
    }

    public final Preference getPreferenceById(final int resId) {
        // Resolves the string resource to the key and looks it up; gives null when the key is not
        // in the loaded hierarchy.
        return super.findPreference(this.getString(resId));
    }

    @Override
    public void onClick(final View v) {
        //empty
    }

    @Override
    public void addPreferencesFromResource(final int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        // Binding runs after every load, so fields see only the preferences added so far; a
        // required one not yet loaded throws here.
        ActivityHelper.applyPreferenceBindings(this, ExPreferenceActivity.class);
    }

    @Override
    public void addPreferencesFromIntent(final Intent intent) {
        super.addPreferencesFromIntent(intent);
        ActivityHelper.applyPreferenceBindings(this, ExPreferenceActivity.class);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning false rejects the new value, so a bound change listener keeps the stored value
        // unless a subclass overrides this.
        return false;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // False reports the click as not handled.
        return false;
    }
}
