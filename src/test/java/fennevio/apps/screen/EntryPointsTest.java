/*
 * Checks the entry points other than the capture itself: the boot receiver,
 * CreateShortcutActivity, PreviewActivity and ErrorMessageActivity. Each test boots Phone and
 * edits the shared preferences. boot drives the receiver through a broadcast, png writes a
 * one-colour picture, and preview starts the preview screen and waits until its picture has loaded
 * or the screen has finished. Assertions read started services and activities, view state, toasts,
 * broadcasts and whether the picture file still exists.
 */
package fennevio.apps.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Boot, the shortcut activity, the preview screen and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = AppSettings.getInstance(app).getPreferences();
    }

    /**
     * Sets the three settings, broadcasts the action and runs the main looper so the receiver
     * handles it. Returns the next started service, or null when none was started.
     */
    Intent boot(boolean onBoot, boolean shake, boolean notify, String action) {
        prefs.edit().putBoolean("start_on_boot", onBoot).putBoolean("shot_on_shake", shake)
            .putBoolean("shot_on_notify", notify).commit();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenSetToAndATriggerIsOn() {
        // The service starts only for BOOT_COMPLETED, only with start_on_boot on and at least one
        // of shake or notify on; the started intent carries no action.
        Intent started = boot(true, true, false, Intent.ACTION_BOOT_COMPLETED);
        assertEquals(ShoterService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getAction());
        assertNotNull(boot(true, false, true, Intent.ACTION_BOOT_COMPLETED));
        assertNull(boot(false, true, true, Intent.ACTION_BOOT_COMPLETED));
        assertNull(boot(true, false, false, Intent.ACTION_BOOT_COMPLETED));
        assertNull(boot(true, true, true, Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void shortcutActivityAnswersEachActionAndFinishes() {
        // ACTION_CREATE_SHORTCUT returns RESULT_OK with a shortcut intent for SHOT_NOW and
        // finishes at once.
        ActivityController<CreateShortcutActivity> c = Robolectric.buildActivity(CreateShortcutActivity.class,
            new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Intent shotNow = shadowOf(c.get()).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("fennevio.apps.screen.SHOT_NOW", shotNow.getAction());

        // Each launch action maps to the service action it must send: SHOT_NOW to SHOT_ON_CLICK,
        // and a long search press to SHOT_ON_SEARCH.
        String[][] cases = {{"fennevio.apps.screen.SHOT_NOW", "fennevio.apps.screen.SHOT_ON_CLICK"},
            {Intent.ACTION_SEARCH_LONG_PRESS, "fennevio.apps.screen.SHOT_ON_SEARCH"}};
        for (String[] k : cases) {
            // the launcher's shortcut resolves to this activity through the manifest
            Intent launch = new Intent(k[0]).setPackage(app.getPackageName());
            String target = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
            assertEquals(CreateShortcutActivity.class.getName(), target);
            CreateShortcutActivity a = Robolectric.buildActivity(CreateShortcutActivity.class, launch).setup().get();
            assertTrue(a.isFinishing());
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(k[1], service.getAction());
            assertEquals(ShoterService.class.getName(), service.getComponent().getClassName());
        }
    }

    /**
     * Writes a w×h one-colour PNG named screen_1.png; quality 80 has no effect on PNG.
     * TemporaryFolder.newFile fails when the name already exists, so a kept file must be deleted
     * before this is called again.
     */
    File png(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF336699);
        File f = tmp.newFile("screen_1.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        return f;
    }

    /**
     * With a file, waits until the progress view is gone or the activity is finishing; a missing
     * file ends by finishing. Without a file nothing is awaited, because the screen stays pending.
     */
    ActivityController<PreviewActivity> preview(File f) throws InterruptedException {
        Intent i = new Intent(app, PreviewActivity.class);
        if (f != null) i.putExtra("file", f.getPath());
        ActivityController<PreviewActivity> c = Robolectric.buildActivity(PreviewActivity.class, i).setup();
        if (f != null) assertTrue(Phone.await(() -> c.get().progressView.getVisibility() == View.GONE || c.get().isFinishing()));
        return c;
    }

    @Test
    public void previewLoadsThePictureAndTapTogglesTheButtons() throws Exception {
        // the display is turned: the picture is turned back for it
        shadowOf(((android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE))
            .getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        // The 4-wide, 6-high picture must be shown 6 wide.
        PreviewActivity a = preview(png(4, 6)).get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_preview)).getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        assertTrue(a.findViewById(R.id.btn_save_local).isEnabled());
        View buttons = a.findViewById(R.id.buttons);
        // The buttons start hidden. One tap on the root shows them, and a second tap 500 ms later
        // hides them again.
        assertEquals(View.GONE, buttons.getVisibility());
        a.findViewById(R.id.root).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        a.findViewById(R.id.root).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void previewWithoutAFileIsPending() throws Exception {
        // Without a file, the progress stays visible and both save buttons are disabled.
        PreviewActivity a = preview(null).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
        assertFalse(a.findViewById(R.id.btn_save_local).isEnabled());
        assertFalse(a.findViewById(R.id.btn_save_remote).isEnabled());
    }

    @Test
    public void discardDeletesButNotAfterShare() throws Exception {
        File f = png(2, 2);
        PreviewActivity a = preview(f).get();
        // Cancel finishes the screen and deletes the picture.
        a.findViewById(R.id.btn_cancel).performClick();
        assertTrue(a.isFinishing());
        assertFalse(f.exists());

        f = png(2, 2);
        a = preview(f).get();
        // After sharing, the file must survive: cancel is relabelled Close, and back then finishes
        // without deleting.
        a.findViewById(R.id.btn_save_remote).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose stream URI points at the picture's path.
        assertEquals(f.getPath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Close", ((Button) a.findViewById(R.id.btn_cancel)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(f.exists());
    }

    @Test
    public void backDiscardsAndSaveKeepsWithToastAndScan() throws Exception {
        File f = png(2, 2);
        PreviewActivity a = preview(f).get();
        // Back before saving discards the picture, like cancel does.
        a.onBackPressed();
        assertFalse(f.exists());

        f = png(2, 2);
        a = preview(f).get();
        // Save local keeps the file, finishes, shows the saved toast and asks the media scanner
        // for the file.
        a.findViewById(R.id.btn_save_local).performClick();
        assertTrue(a.isFinishing());
        assertTrue(f.exists());
        assertEquals("Screenshot saved: screen_1.png", ShadowToast.getTextOfLatestToast());
        // the scanner is asked for the file: MEDIA_MOUNTED is a protected broadcast since 4.4
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(android.net.Uri.fromFile(f), scan.getData());

        ShadowToast.reset();
        // With notify_toast off, saving shows no toast.
        prefs.edit().putBoolean("notify_toast", false).commit();
        // The kept file is deleted first because png would fail on the existing name.
        f.delete();
        f = png(2, 2);
        a = preview(f).get();
        a.findViewById(R.id.btn_save_local).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedPreviewKeepsItsFile() throws Exception {
        File f = png(2, 2);
        ActivityController<PreviewActivity> c = preview(f);
        c.recreate();
        assertTrue(Phone.await(() -> c.get().progressView.getVisibility() == View.GONE));
        c.get().findViewById(R.id.btn_cancel).performClick();
        assertFalse(f.exists());
    }

    @Test
    public void missingFileShowsTheErrorAndCloses() throws Exception {
        // A path that does not exist makes the preview show the capture error toast and finish.
        PreviewActivity a = preview(new File(tmp.getRoot(), "gone.png")).get();
        assertTrue(a.isFinishing());
        assertEquals("Can't get screenshot", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorScreenShowsItsMessageAndCloses() {
        // Without msg_res_id, the error screen shows the no-root message, and back finishes it.
        ErrorMessageActivity a = Robolectric.buildActivity(ErrorMessageActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_root_access_message), ((TextView) a.findViewById(R.id.message)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // A given message id replaces that text, and the Close button also finishes the screen.
        Intent i = new Intent(app, ErrorMessageActivity.class).putExtra("msg_res_id", R.string.no_external_storage_message);
        a = Robolectric.buildActivity(ErrorMessageActivity.class, i).setup().get();
        assertEquals(app.getString(R.string.no_external_storage_message), ((TextView) a.findViewById(R.id.message)).getText().toString());
        assertEquals("Close", ((Button) a.findViewById(R.id.positive_button)).getText().toString());
        a.findViewById(R.id.positive_button).performClick();
        assertTrue(a.isFinishing());
    }
}
