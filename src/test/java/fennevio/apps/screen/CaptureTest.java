/*
 * Drives ShoterService end to end. Each test boots Phone, sends shots to a folder under a
 * temporary root with preview mode 0 and zero delays, and queues a 3×2 dump of PIXELS. start
 * builds the service and sends one start command, and shoot also waits for screenshotTask to
 * clear. Assertions read the saved file, the shell state, toasts, overlay windows, popups, and
 * started activities or broadcasts. Tests that change a setting on a running service send another
 * start command before checking its effect.
 */
package fennevio.apps.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.log.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.time.Duration;

/** The capture service on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Row-major pixels of the 3×2 dump: red, green and blue on the first row, then grey, white and
     * black. The rotation and mirror checks index into this array.
     */
    static final int[] PIXELS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF808080, 0xFFFFFFFF, 0xFF000000};

    /**
     * Each test gets a fresh root, so the shots folder starts absent and onlyShot sees only this
     * test's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File dir;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        app = RuntimeEnvironment.getApplication();
        dir = new File(tmp.getRoot(), "shots");
        prefs = AppSettings.getInstance(app).getPreferences();
        // Zero delays make shots immediate, and preview mode 0 skips thumbnails and menus; single
        // tests override these keys before shooting.
        prefs.edit().putString("shot_dir", dir.getPath()).putString("show_shot_preview", "0")
            .putInt("shot_on_click_delay", 0).putInt("shot_on_notify_delay", 0).putInt("delay_on_long_search", 0).commit();
        // Every shot in this class reads this dump unless a test queues another one.
        Phone.dump32(3, 2, PIXELS);
    }

    /**
     * Builds and creates the service, then delivers one start command with start id 1. A null
     * action starts it without a one-off shot.
     */
    ServiceController<ShoterService> start(String action) {
        Intent i = new Intent(app, ShoterService.class).setAction(action);
        return Robolectric.buildService(ShoterService.class, i).create().startCommand(0, 1);
    }

    ShoterService shoot(String action) throws Exception {
        ShoterService s = start(action).get();
        // screenshotTask is null again once the shot is done. await must report that; otherwise
        // the test fails here rather than on a missing file.
        assertTrue(Phone.await(() -> s.screenshotTask == null));
        return s;
    }

    File onlyShot() {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder was never made, which fails here with an
        // exception instead of a count mismatch.
        assertEquals(1, files.length);
        return files[0];
    }

    /** Robolectric's 32-bit bitmaps are BGRA in memory where a phone's are RGBA: red and blue swap. */
    static int host32(int argb) {
        // Alpha and green stay put, bits 16–23 move down to 0–7 and bits 0–7 move up to 16–23, so
        // 0xFFFF0000 becomes 0xFF0000FF.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    /**
     * Checks the size, then the first expected.length pixels in row-major order: index i sits at
     * column i % w, row i / w, so with w 3, index 4 is (1, 1). Passing fewer values than w×h
     * checks only a prefix, and bpp32 chooses whether the host swap applies.
     */
    static void assertPixels(Bitmap b, int w, int h, boolean bpp32, int... expected) {
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
        for (int i = 0; i < expected.length; i++) {
            int want = bpp32 ? host32(expected[i]) : expected[i];
            // Hex strings make a wrong colour readable in the failure message.
            assertEquals("pixel " + i, Integer.toHexString(want), Integer.toHexString(b.getPixel(i % w, i / w)));
        }
    }

    @Test
    public void eachActionTakesOneShotAfterItsDelay() throws Exception {
        String[][] cases = {{"fennevio.apps.screen.SHOT_ON_CLICK", "shot_on_click_delay"},
            {"fennevio.apps.screen.SHOT_ON_NOTIFY", "shot_on_notify_delay"},
            {"fennevio.apps.screen.SHOT_ON_SEARCH", "delay_on_long_search"}};
        for (String[] c : cases) {
            // The other two delays are set to 20 seconds and this action's own delay to 1. A shot
            // that used the right key arrives after at least 1000 ms, and one that used a
            // 20-second key breaks the 15000 ms ceiling.
            prefs.edit().putInt("shot_on_click_delay", 20).putInt("shot_on_notify_delay", 20)
                .putInt("delay_on_long_search", 20).putInt(c[1], 1).commit();
            long t0 = System.currentTimeMillis();
            ShoterService s = shoot(c[0]);
            long took = System.currentTimeMillis() - t0;
            assertTrue(c[0] + " took " + took, took >= 1000 && took < 15000);
            File f = onlyShot();
            // Names are screen_, eight digits, an underscore and four digits, saved as PNG by
            // default.
            assertTrue(f.getName().matches("screen_\\d{8}_\\d{4}\\.png"));
            assertPixels(BitmapFactory.decodeFile(f.getPath()), 3, 2, true, PIXELS);
            // A one-off action ends with the service stopping itself.
            assertTrue(shadowOf(s).isStoppedBySelf());
            // Deleting the shot keeps onlyShot valid for the next case.
            assertTrue(f.delete());
        }
        // adbd had no TCP port: the client switched to 6057 and restored "" with adbd stopped
        assertEquals("", Phone.sh("getprop service.adb.tcp.port"));
        assertFalse(Phone.sh("ps").endsWith("/adbd"));
    }

    @Test
    public void version16DumpOnTheSetPortKeepsThePort() throws Exception {
        // adbd already runs on port 5557, so the test expects both the port and the running daemon
        // to be left as found.
        Phone.sh("setprop service.adb.tcp.port 5557; start adbd");
        // RGB 5-6-5 words for red, green, blue and white; each full channel widens to 0xFF.
        short[] rgb565 = {(short) 0xF800, 0x07E0, 0x001F, (short) 0xFFFF};
        Phone.dump16(2, 2, rgb565);
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        // The 16-bit dump is compared without the host swap, unlike the 32-bit dumps.
        assertPixels(BitmapFactory.decodeFile(onlyShot().getPath()), 2, 2, false,
            0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF);
        assertEquals("5557", Phone.sh("getprop service.adb.tcp.port"));
        assertTrue(Phone.sh("ps").endsWith("/adbd"));
    }

    @Test
    public void adbdOverUsbIsSwitchedAndRestarted() throws Exception {
        // Here adbd already runs but has no TCP port. The test expects it to be running again
        // afterwards, with the port property reading -1 rather than the empty string.
        Phone.sh("start adbd");
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        assertEquals(1, dir.listFiles().length);
        assertEquals("-1", Phone.sh("getprop service.adb.tcp.port"));
        assertTrue(Phone.sh("ps").endsWith("/adbd"));
    }

    @Test
    public void rotationMirrorAndFormatSettingsShapeTheFile() throws Exception {
        // Rotation 90 turns the 3×2 dump into a 2×3 file, and turning notify_sound off must keep
        // the camera sound from playing.
        prefs.edit().putString("shot_rotate", "90").putBoolean("notify_sound", false).commit();
        ShoterService s = shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        assertFalse(shadowOf(s.soundPool).wasResourcePlayed(R.raw.camera_shot));
        // turned clockwise: the bottom-left pixel comes to the top-left
        assertPixels(BitmapFactory.decodeFile(onlyShot().getPath()), 2, 3, true, PIXELS[3], PIXELS[0]);
        assertTrue(onlyShot().delete());

        // 361 keeps the 3×2 size and reverses each row, so the first row reads blue, green, red.
        prefs.edit().putString("shot_rotate", "361").commit();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        assertPixels(BitmapFactory.decodeFile(onlyShot().getPath()), 3, 2, true, PIXELS[2], PIXELS[1], PIXELS[0]);
        assertTrue(onlyShot().delete());

        // For 362 only the output format is checked: jpg changes both the extension and the
        // encoded type.
        prefs.edit().putString("shot_rotate", "362").putString("shot_format", "jpg").commit();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        File jpg = onlyShot();
        assertTrue(jpg.getName().endsWith(".jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, so the MIME type is known without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
    }

    @Test
    public void previewModeZeroToastsAndScans() throws Exception {
        // In mode 0 the file is kept at once: the camera sound plays, a toast names the file and a
        // scan is requested.
        ShoterService s = shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        assertTrue(shadowOf(s.soundPool).wasResourcePlayed(R.raw.camera_shot));
        assertEquals("Screenshot saved: " + onlyShot().getName(), ShadowToast.getTextOfLatestToast());
        // The first broadcast is the scan request, carrying the file URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(android.net.Uri.fromFile(onlyShot()), scan.getData());
    }

    /**
     * Counts window views whose class is exactly LinearLayout, which is how the shot thumbnail is
     * told apart; subclasses do not match.
     */
    static int overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        // the overlay's own root; a popup's window is not counted
        return (int) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
            .filter(v -> v.getClass() == android.widget.LinearLayout.class).count();
    }

    @Test
    public void previewModeOneThumbnailClosesAfterFiveSecondsOrOpensOnTap() throws Exception {
        prefs.edit().putString("show_shot_preview", "1").commit();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        // Mode 1 shows one thumbnail overlay; left alone for five seconds, it closes and the shot
        // is kept with the usual toast.
        assertEquals(1, overlays());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, overlays());
        assertEquals("Screenshot saved: " + onlyShot().getName(), ShadowToast.getTextOfLatestToast());
        assertTrue(onlyShot().delete());

        // Clearing toasts lets the last check prove that tapping stops the timed save toast.
        ShadowToast.reset();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        // The earlier thumbnail is gone, so the first window view is the new one.
        View thumb = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        // Tapping closes the overlay and opens PreviewActivity with the file path.
        assertTrue(thumb.performClick());
        assertEquals(0, overlays());
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(onlyShot().getPath(), preview.getStringExtra("file"));
        // Six seconds outlast the five-second timer, so no toast means the tap cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewModeTwoOpensThePendingThenTheFullPreview() throws Exception {
        // Mode 2 starts PreviewActivity twice: a pending screen without a file, then one carrying
        // the saved path.
        prefs.edit().putString("show_shot_preview", "2").commit();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        // the newest start comes first
        assertEquals(onlyShot().getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("file"));
        Intent pending = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), pending.getComponent().getClassName());
        assertFalse(pending.hasExtra("file"));
    }

    @Test
    public void previewModeThreeMenuDiscardsOrSavesAfterFiveSeconds() throws Exception {
        // In mode 3, tapping the thumbnail opens a popup menu instead of the preview.
        prefs.edit().putString("show_shot_preview", "3").commit();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        View thumb = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        thumb.performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Cancel closes the menu, removes the overlay and deletes the shot, leaving the folder
        // empty.
        menu.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(menu.isShowing());
        assertEquals(0, dir.listFiles().length);
        assertEquals(0, overlays());

        // Left untapped, the mode 3 thumbnail saves after five seconds just like mode 1.
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        assertEquals(1, overlays());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, overlays());
        assertEquals("Screenshot saved: " + onlyShot().getName(), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Deleting this file first means save local followed by save remote should leave exactly
        // two shots.
        assertTrue(onlyShot().delete());
        menuButton(R.id.btn_save_local);
        assertEquals("Screenshot saved: " + onlyShot().getName(), ShadowToast.getTextOfLatestToast());
        // Save remote keeps its file and opens a share chooser.
        menuButton(R.id.btn_save_remote);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(2, dir.listFiles().length);
    }

    /**
     * Takes a shot in mode 3, taps the thumbnail found by its exact LinearLayout class, presses
     * the given popup button and checks that the overlay closed.
     */
    void menuButton(int id) throws Exception {
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
            .filter(v -> v.getClass() == android.widget.LinearLayout.class).findFirst().get().performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        assertEquals(0, overlays());
    }

    @Test
    public void persistentTriggersShakeAndNotification() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE));
        // The shake trigger needs an accelerometer in the sensor manager to get events from.
        sensors.addSensor(accelerometer());
        prefs.edit().putBoolean("shot_on_shake", true).putBoolean("shot_on_notify", true).commit();
        // With shake and notify on, a start without an action keeps the service in the foreground,
        // and tapping its notification sends SHOT_ON_NOTIFY.
        ServiceController<ShoterService> c = start(null);
        ShoterService s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n);
        Intent onTap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("fennevio.apps.screen.SHOT_ON_NOTIFY", onTap.getAction());

        // A shot from a trigger leaves the service running, unlike the one-off actions.
        shake(sensors);
        assertTrue(Phone.await(() -> s.screenshotTask == null));
        assertEquals(1, dir.listFiles().length);
        assertFalse(shadowOf(s).isStoppedBySelf());

        // While the screen is off, a shake starts no task.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        shake(sensors);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(s.screenshotTask);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // After more than a second with the screen on again, a shake must start a task, seen
        // before it finishes.
        Thread.sleep(1100);
        shake(sensors);
        assertNotNull(s.screenshotTask);
        assertTrue(Phone.await(() -> s.screenshotTask == null));

        // Turning both triggers off and sending a new start command must release the shake
        // detector and the notification.
        prefs.edit().putBoolean("shot_on_shake", false).putBoolean("shot_on_notify", false).commit();
        c.startCommand(0, 2);
        assertNull(s.shakeDetector);
        assertNull(s.notification);
    }

    /**
     * A new accelerometer on each call; the events and the registered sensor share only the type.
     */
    static Sensor accelerometer() {
        return ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    }

    static void shake(ShadowSensorManager sensors) throws InterruptedException {
        shake(sensors, 30f);
    }

    /**
     * Sends four readings that alternate between plus and minus the amplitude on all three axes,
     * 140 ms apart. The main looper idles after each one so the service handles them in order.
     */
    static void shake(ShadowSensorManager sensors, float amplitude) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            float v = i % 2 == 0 ? amplitude : -amplitude;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer()).setValues(new float[] {v, v, v}).build());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(140);
        }
    }

    @Test
    public void shakeSensitivitySetsHowHardAShakeMustBe() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer());
        // a shake of about 400 to 790: under the default threshold of 800, over the 400 of sensitivity 20
        prefs.edit().putBoolean("shot_on_shake", true).putInt("shake_sensitivity", 10).commit();
        ServiceController<ShoterService> c = start(null);
        shake(sensors, 3f);
        // At sensitivity 10 the weak shake starts nothing.
        assertNull(c.get().screenshotTask);
        prefs.edit().putInt("shake_sensitivity", 20).commit();
        // The new sensitivity applies once another start command is delivered.
        c.startCommand(0, 2);
        Thread.sleep(600);
        shake(sensors, 3f);
        assertNotNull(c.get().screenshotTask);
        assertTrue(Phone.await(() -> c.get().screenshotTask == null));
    }

    @Test
    public void refusedRootOpensTheNoRootMessage() throws Exception {
        // With root refused, the service opens ErrorMessageActivity with no message id, which
        // falls back to the no-root message, and then stops itself.
        Phone.denyRoot(true);
        ShoterService s = start("fennevio.apps.screen.SHOT_ON_CLICK").get();
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorMessageActivity.class.getName(), error.getComponent().getClassName());
        assertFalse(error.hasExtra("msg_res_id"));
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The shots folder is never created, so listFiles returns null.
        assertNull(dir.listFiles());
    }

    @Test
    public void unusableFolderOpensTheNoStorageMessage() throws Exception {
        // A regular file in the path makes the shots folder impossible to create, which must open
        // the error screen with the storage message id.
        File file = tmp.newFile("not-a-folder");
        prefs.edit().putString("shot_dir", new File(file, "shots").getPath()).commit();
        start("fennevio.apps.screen.SHOT_ON_CLICK");
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(R.string.no_external_storage_message, error.getIntExtra("msg_res_id", 0));
    }

    @Test
    public void failedCaptureShowsTheErrorAndClearsThePendingPreview() throws Exception {
        // a dump of an unknown version: adbd answers, the header can't be read
        java.nio.file.Files.write(new File(Phone.DIR, "framebuffer").toPath(), new byte[] {9, 0, 0, 0, 1, 2, 3, 4});
        // Preview mode 1 is on so the test can check that a failed capture leaves no thumbnail
        // overlay behind.
        prefs.edit().putString("show_shot_preview", "1").commit();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        assertEquals("Can't get screenshot", ShadowToast.getTextOfLatestToast());
        assertEquals(0, overlays());

        // adbd listens nowhere: its port is set but it does not run
        Phone.sh("setprop service.adb.tcp.port 5558");
        // Resetting toasts ensures the second message comes from the second attempt.
        ShadowToast.reset();
        shoot("fennevio.apps.screen.SHOT_ON_CLICK");
        assertEquals("Can't get screenshot", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugSettingSwitchesTheLogLevel() throws Exception {
        prefs.edit().putBoolean("debug", false).commit();
        ServiceController<ShoterService> c = start(null);
        // Logger.debugEnabled follows the debug setting and is read again on each start command.
        assertFalse(Logger.debugEnabled);
        prefs.edit().putBoolean("debug", true).commit();
        c.startCommand(0, 2);
        assertTrue(Logger.debugEnabled);
    }
}
