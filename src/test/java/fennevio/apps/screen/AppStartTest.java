package fennevio.apps.screen;

import static org.junit.Assert.*;

import android.preference.Preference;

import fennevio.apps.screen.contract.ActivityConfigurator;
import fennevio.apps.screen.pro1.AppActivityConfigurator;
import fennevio.apps.screen.pro1.R;
import fennevio.lib.misc.ObjectFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheSettingsScreen() {
        assertEquals(AppActivityConfigurator.class, ObjectFactory.resolveClass(ActivityConfigurator.class));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Preference enable = activity.getPreferenceById(R.string.cfg_virt_enable);
        assertNotNull(enable);
        assertEquals("Enable service", enable.getTitle().toString());
    }
}
