package fennevio.apps.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File dir;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        app = RuntimeEnvironment.getApplication();
        dir = new File(tmp.getRoot(), "shots");
        AppSettings.getInstance(app).getPreferences().edit()
            .putString("shot_dir", dir.getPath()).putString("show_shot_preview", "0")
            .putInt("shot_on_click_delay", 0).commit();
    }

    ShoterService shoot(String action) throws Exception {
        Intent i = new Intent(app, ShoterService.class).setAction(action);
        ServiceController<ShoterService> c = Robolectric.buildService(ShoterService.class, i).create().startCommand(0, 1);
        ShoterService s = c.get();
        assertTrue(Phone.await(() -> s.screenshotTask == null));
        return s;
    }

    @Test
    public void clickShotSaves32bppDumpOnSwitchedPort() throws Exception {
        Phone.dump32(2, 2, new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF808080});
        ShoterService s = shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        Bitmap b = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(2, b.getWidth());
        System.out.println(Integer.toHexString(b.getPixel(0, 0)) + " " + Integer.toHexString(b.getPixel(1, 0)));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("", Phone.sh("getprop service.adb.tcp.port"));
    }
}
