/*
 * Checks AppUtils' look-ups of resources by name and of the app's data folder, under a Robolectric
 * application reset by Phone.boot.
 */
package fennevio.lib.log;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import fennevio.apps.screen.Phone;
import fennevio.apps.screen.pro1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** AppUtils' look-ups, which the logger and the crash reports rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void resourcesByNameAndTheAppDataFolder() throws Exception {
        Phone.boot();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, AppUtils.getResourceId(app, "string", "app_name"));
        // A name with no resource, or a null context, yields 0 rather than throwing.
        assertEquals(0, AppUtils.getResourceId(app, "string", "log_override_tag"));
        assertEquals(0, AppUtils.getResourceId(null, "string", "app_name"));
        assertEquals("Screenshot", AppUtils.getStringOrDefault(app, "app_name", "x"));
        // A missing string falls back to the default that is given.
        assertEquals("x", AppUtils.getStringOrDefault(app, "missing", "x"));

        assertEquals(new File("/data/data/fennevio.apps.screen.pro1"), AppUtils.getAppDataDir(app));
        // Overriding only the package name points the look-up at a package that isn't installed,
        // which yields null instead of a path.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() { return "fennevio.apps.not.installed"; }
        };
        assertNull(AppUtils.getAppDataDir(other));
    }
}
