/*
 * main hands its first argument to the test as start.command and turns the JUnit result into the
 * exit code, 0 on success. The test points shot_dir at target/screenshots before the activity is
 * built, so a shot lands there, and the shot branch lists that folder after ShoterService's task
 * ends.
 */
package fennevio.apps.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: runs the app in Robolectric as Android does (the Application the manifest names, then
 * the launcher activity) and prints its settings screen. With "shot" (-Dstart.args=shot) it then
 * clicks "Shot now" and runs the service on the phone stand-in, as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // the test runs in Robolectric's class loader: the command goes by a system property
        System.setProperty("start.command", args.length > 0 ? args[0] : "");
        // JUnitCore honours @RunWith, so run() executes under Robolectric; each failure is printed
        // as a stack trace.
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File shots = new File("target/screenshots").getAbsoluteFile();
        AppSettings.getInstance(app).getPreferences().edit().putString("shot_dir", shots.getPath()).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent; asSubclass throws if it
        // doesn't extend AppActivity.
        AppActivity activity = (AppActivity) Robolectric.buildActivity(
            Class.forName(launcher.getComponent().getClassName()).asSubclass(AppActivity.class), launcher).setup().get();

        System.out.println("== " + app.getString(fennevio.apps.screen.pro1.R.string.app_name) + " (" + app.getClass().getSimpleName() + ")");
        PreferenceScreen root = activity.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // Every top-level item must be a PreferenceCategory, else this cast throws.
            PreferenceCategory cat = (PreferenceCategory) root.getPreference(i);
            System.out.println("[" + cat.getTitle() + "]");
            for (int j = 0; j < cat.getPreferenceCount(); j++) {
                Preference p = cat.getPreference(j);
                // Values come straight from the stored preferences, so an item that was never
                // saved prints without "= ".
                Object value = p.getSharedPreferences().getAll().get(p.getKey());
                System.out.println("  " + p.getTitle() + (value != null ? " = " + value : "") + (p.isEnabled() ? "" : " (disabled)"));
            }
        }

        if ("shot".equals(System.getProperty("start.command"))) {
            // the phone's screen: four coloured quarters
            int[] screen = new int[120 * 200];
            int[] quarters = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
            // x is i % 120 and y is i / 120: top-left is red, top-right green, bottom-left blue,
            // bottom-right white. Index 12060 gives x 60 and y 100, so 1 + 2 picks white.
            for (int i = 0; i < screen.length; i++) screen[i] = quarters[(i % 120 < 60 ? 0 : 1) + (i / 120 < 100 ? 0 : 2)];
            Phone.dump32(120, 200, screen);
            Preference shotNow = activity.getPreferenceById(fennevio.apps.screen.pro1.R.string.cfg_virt_shot_on_click);
            // Calls the click handler directly rather than through the list.
            activity.onPreferenceClick(shotNow);
            Intent started = shadowOf(app).getNextStartedService();
            System.out.println("== Shot now: " + started);
            // No queued intent means the tap started no service, as happens when root is refused.
            if (started == null) return;
            // The service is created and then handed the queued intent with flags 0 and start id
            // 1.
            ShoterService service = Robolectric.buildService(ShoterService.class, started).create().startCommand(0, 1).get();
            // Idles the main looper for up to 20 s until screenshotTask is null; the result is not
            // checked.
            Phone.await(() -> service.screenshotTask == null);
            File[] files = shots.listFiles();
            // listFiles gives null when the folder doesn't exist.
            if (files != null) for (File f : files) System.out.println("saved " + f + " (" + f.length() + " bytes)");
        }
    }
}
