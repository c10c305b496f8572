/*
 * Starts the app under Robolectric and checks how it is wired. The Application named in the
 * manifest must be AppInitializer, and ObjectFactory must yield instances of the contracts. The
 * launcher intent must open AppActivity with its preference screen.
 */
package fennevio.apps.screen;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import fennevio.apps.screen.contract.ActivityConfigurator;
import fennevio.apps.screen.contract.ImageProcessor;
import fennevio.apps.screen.contract.KeyProvider;
import fennevio.apps.screen.contract.ShotHandler;
import fennevio.apps.screen.contract.ShotNotifier;
import fennevio.apps.screen.pro1.AppInitializer;
import fennevio.apps.screen.pro1.R;
import fennevio.apps.screen.pro1.ShotSaver;
import fennevio.lib.misc.ObjectFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the Application the manifest names, then the launcher activity with its settings. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppInitializer);
        // Each contract must resolve through ObjectFactory to an object that implements it.
        for (Class<?> contract : new Class<?>[] {ImageProcessor.class, ActivityConfigurator.class, KeyProvider.class}) {
            assertTrue(contract.isInstance(ObjectFactory.create(contract)));
        }
        // the finished shot reaches the shot handler
        assertTrue(ObjectFactory.create(ShotNotifier.class) instanceof ShotSaver);
        // create must hand back the very same object for both contracts, so one ShotSaver plays
        // both roles.
        assertSame(ObjectFactory.create(ShotHandler.class), ObjectFactory.create(ShotNotifier.class));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launcher.getComponent().getClassName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
        // The settings screen has four top-level entries, and the one found by cfg_virt_enable is
        // titled Enable service.
        assertEquals(4, activity.getPreferenceScreen().getPreferenceCount());
        assertEquals("Enable service", activity.getPreferenceById(R.string.cfg_virt_enable).getTitle().toString());
    }
}
