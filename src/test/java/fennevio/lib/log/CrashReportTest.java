/*
 * Exercises the crash path: Logger's levels and bounded buffer, the handler that turns an uncaught
 * exception or a failed Logger.ensure into a log file and a notification, and CrashReportActivity.
 * That activity collects the report, zips each stream into streamsDir and mails it. Phone.boot in
 * setUp resets the crash handler's static state, so each test starts with no crash notification.
 */
package fennevio.lib.log;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fennevio.apps.screen.Phone;
import fennevio.apps.screen.pro1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/** Crash reports and the Logger. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the notification posted under this fixed id, or null when none is.
     */
    Notification crashNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(196607);
    }

    @Test
    public void uncaughtExceptionWritesTheLogAndPostsTheNotification() throws Exception {
        // Logged before the crash, so the file is shown to include the log buffer.
        Logger.error("internal line %d", 7);
        Thread t = new Thread(() -> {
            throw new IllegalStateException("outer", new IllegalArgumentException("inner"));
        }, "crasher");
        t.start();
        // The uncaught-exception handler runs on the dying thread, so it has finished once join
        // returns.
        t.join();
        Notification n = crashNotification();
        assertNotNull(n);
        // The notification's content intent opens the report; its extras name the log file and
        // mark it fatal.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CrashReportActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("crash_fatal", false));
        String log = new String(Files.readAllBytes(new File(open.getStringExtra("crash_file")).toPath()));
        // The log is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(log, log.startsWith("package: fennevio.apps.screen.pro1 [1, 1.0]"));
        assertTrue(log.contains(" MODEL="));
        assertTrue(log.contains("Thread crasher(0x"));
        assertTrue(log.contains("Exception java.lang.IllegalStateException with message 'outer'"));
        // Each cause is written after the exception it belongs to and introduced with " in case of
        // ".
        assertTrue(log.contains(" in case of Exception java.lang.IllegalArgumentException with message 'inner'"));
        assertTrue(log.contains(": internal line 7"));
        assertTrue(log.contains("======Logcat log:"));
    }

    @Test
    public void ensureOnAFalseConditionReportsAFatalCrash() {
        // A true condition reports nothing; a false one posts the crash notification.
        Logger.ensure(true, "fine");
        assertNull(crashNotification());
        Logger.ensure(false, "broken %s", "rule");
        assertNotNull(crashNotification());
    }

    @Test
    public void loggerLevelsAndItsBoundedBuffer() {
        // Level 30 enables warning and error only; level 5 drops even errors, so the buffer
        // doesn't grow.
        Logger.setLevel(30);
        assertTrue(Logger.warningEnabled && Logger.errorEnabled);
        assertFalse(Logger.infoEnabled || Logger.debugEnabled);
        Logger.setLevel(5);
        int before = Logger.logBuffer.size();
        Logger.error("dropped");
        assertEquals(before, Logger.logBuffer.size());
        Logger.setLevel(50);
        for (int i = 0; i < 2600; i++) Logger.error("line %d", i);
        assertEquals(2500, Logger.logBuffer.size());
        assertTrue(Logger.logBuffer.getLast().toString().endsWith(": line 2599"));
    }

    CrashReportActivity collected(Intent i) throws InterruptedException {
        return collected(Robolectric.buildActivity(CrashReportActivity.class, i).setup());
    }

    CrashReportActivity collected(ActivityController<CrashReportActivity> c) throws InterruptedException {
        CrashReportActivity a = c.get();
        // Waits up to 20 s for the title view and fails the test otherwise.
        assertTrue(Phone.await(() -> a.findViewById(R.id.lib_log_crashdialog_title) != null));
        return a;
    }

    @Test
    public void nonFatalReportIsCollectedShownAndSentWithADescription() throws Exception {
        File attachment = new File(Phone.DIR, "extra.txt");
        Files.write(attachment.toPath(), "extra data".getBytes());
        Logger.reportNonFatal(app, "SEND_DEBUG_DATA");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), i.getComponent().getClassName());
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(attachment));
        i.putParcelableArrayListExtra("crash_streams", streams);
        File crashFile = new File(i.getStringExtra("crash_file"));

        CrashReportActivity a = collected(i);
        // Collection removes the crash file, and each stream is zipped into streamsDir under its
        // own name plus .zip.
        assertFalse(crashFile.exists());
        assertEquals("Screenshot debug report", ((TextView) a.findViewById(R.id.lib_log_crashdialog_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lib_log_crashdialog_description_group).getVisibility());
        File zip = new File(a.streamsDir, "logcat.txt.zip");
        assertTrue(zip.exists());
        try (ZipFile z = new ZipFile(new File(a.streamsDir, "extra.txt.zip"))) {
            assertEquals("extra data", new String(z.getInputStream(z.getEntry("extra.txt")).readAllBytes()));
        }

        // The neutral button shows the collected text, which carries the report's tag.
        a.findViewById(R.id.lib_log_crashdialog_neutral_button).performClick();
        String shown = ((TextView) a.findViewById(R.id.lib_log_crashdialog_message)).getText().toString();
        assertTrue(shown.contains("SEND_DEBUG_DATA"));

        ((EditText) a.findViewById(R.id.lib_log_crashdialog_description)).setText(" abc ");
        a.findViewById(R.id.lib_log_crashdialog_positive_button).performClick();
        assertFalse(a.isFinishing());
        assertEquals(app.getString(R.string.lib_log_crashdialog_description_missing),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) a.findViewById(R.id.lib_log_crashdialog_description)).setText("it broke");
        // An accepted description finishes the activity. The started activity wraps an
        // ACTION_SEND_MULTIPLE in EXTRA_INTENT, with the description leading the text and both
        // zips attached.
        a.findViewById(R.id.lib_log_crashdialog_positive_button).performClick();
        assertTrue(a.isFinishing());
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("multipart/mixed", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("DESCR: it broke\n\n"));
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("Screenshot crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void turningTheScreenWhileCollectingKeepsTheReport() throws Exception {
        Logger.reportNonFatal(app, "turned");
        ActivityController<CrashReportActivity> c = Robolectric.buildActivity(CrashReportActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The configuration change comes while collection may still be running; the log must still
        // carry the tag afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        CrashReportActivity a = collected(c);
        assertTrue(a.log.contains("turned"));
    }

    @Test
    public void closeDeletesTheCollectedFiles() throws Exception {
        Logger.reportNonFatal(app, "close me");
        CrashReportActivity a = collected(shadowOf(app).getNextStartedActivity());
        File dir = a.streamsDir;
        assertTrue(new File(dir, "logcat.txt.zip").exists());
        // The negative button finishes the activity and removes streamsDir along with the zips in
        // it.
        a.findViewById(R.id.lib_log_crashdialog_negative_button).performClick();
        assertTrue(a.isFinishing());
        assertFalse(dir.exists());
    }
}
