/*
 * Shows a crash report screen that lets the user email the crash log together with zipped
 * attachments. onCreate takes the fatal flag, the crash file path and extra stream URIs from the
 * launching Intent, or restores them from saved state. onResume then starts CrashLogCollectTask
 * once; the task calls readCrashLog and clearCrashFiles, and finally initDialog. readCrashLog
 * keeps the text before the logcat marker as the report body, zips the rest and each extra stream
 * into streamsDir, and replaces streams with the URIs of the zips. onClick shows the raw log, or
 * deletes the zips and closes, or hands everything to an email chooser.
 */
package fennevio.lib.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CrashReportActivity extends Activity implements View.OnClickListener {

	/**
	 * Defaults to true when absent. It picks the title and message texts, and when false
	 * initDialog reveals the description field that the send button then requires.
	 */
	private boolean fatal;
	private String crashFile;
	/**
	 * A null value means there is nothing to report and the activity finishes. The empty string
	 * set in onCreate holds the place until readCrashLog fills it in. Package access lets the task
	 * assign it.
	 */
	String log;

	private CrashLogCollectTask reportTask;
	/**
	 * Set to true on restore so that onResume does not run the collection again after the activity
	 * is recreated.
	 */
	private boolean reportLoaded;
	/**
	 * Holds the source URIs from the Intent at first; after readCrashLog it holds only the zip
	 * copies that were written successfully.
	 */
	private ArrayList<Uri> streams;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		reportLoaded = false;

		// On restore, crashFile is not read back: the saved log and streams are reused and the
		// dialog is rebuilt directly.
		if (savedInstanceState != null) {
			setContentView(R.layout.lib_log_crash_report_dialog);
			fatal = savedInstanceState.getBoolean("crash_fatal", true);
			log = savedInstanceState.getString("log");
			streams = savedInstanceState.getParcelableArrayList("streams");

			final String descr = savedInstanceState.getString("descr");
			if (descr != null && !TextUtils.isEmpty(descr)) {
				final EditText et = (EditText) findViewById(R.id.lib_log_crashdialog_description);
				et.setText(descr);
			}

			reportLoaded = true;
			initDialog();
		} else {
			final Intent i = getIntent();

			fatal = i.getBooleanExtra("crash_fatal", true);
			crashFile = i.getStringExtra("crash_file");
			streams = i.getParcelableArrayListExtra("crash_streams");

			Logger.error("crash file=%s", crashFile);

			// The -1 default means there is no notification to cancel.
			final int nid = i.getIntExtra("crash_notify_id", -1);
            if ( nid >= 0 )
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(nid);

			// An empty log marks that a crash file exists, so the activity stays open. Without a
			// crash file, log remains null and onCreate finishes the activity.
			if (crashFile != null) {
				log = "";
			}
		}

		if (log == null) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reportTask check limits collection to one run per instance, even though onResume can
		// fire many times.
		if (!reportLoaded && reportTask == null) {
			reportTask = new CrashLogCollectTask(this);
			reportTask.execute();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putBoolean("crash_fatal", fatal);
		outState.putString("log", log);
		outState.putParcelableArrayList("streams", streams);
		// Saving the description keeps the text the user typed across recreation.
		outState.putString("descr", getDescription());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(final View view) {
		boolean closeDialog = false;
		switch (view.getId()) {
		// Replaces the summary message with the raw log in small, horizontally scrolling text and
		// hides this button, since it has no further use.
		case R.id.lib_log_crashdialog_neutral_button:
			final TextView msgtext = (TextView) findViewById(R.id.lib_log_crashdialog_message);
			if (msgtext != null) {
				final View nbtn = findViewById(R.id.lib_log_crashdialog_neutral_button);
				if (nbtn != null)
					nbtn.setVisibility(View.GONE);
				msgtext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				msgtext.setHorizontallyScrolling(true);
				msgtext.setText(log != null ? log : getString(R.string.lib_log_appcrash_text_wtf));
			}
			break;
		case R.id.lib_log_crashdialog_negative_button:
			// Discarding deletes the zip copies; the directory itself is removed only when listing
			// its files succeeded.
			if (streamsDir != null) {
                final File[] files = streamsDir.listFiles();
                if (files != null) {
                    for ( File file : files )
                        file.delete();
                    streamsDir.delete();
                }
			}
			finish();
			break;
		case R.id.lib_log_crashdialog_positive_button:
			if ( log != null ) {
				// The description must be at least 5 characters after trimming when the field is
				// visible. For example, "  ok  " trims to 2 characters, so a warning is shown and
				// the activity stays open.
				if ( isDescriptionVisible() && getDescription().trim().length() < 5 ) {
					Logger.debug("DESCR: '%s'", getDescription());
					final AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setPositiveButton(R.string.lib_log_crashdialog_button_close, null);
					ad.setMessage(R.string.lib_log_crashdialog_description_missing);
					ad.show();
				} else {
					final String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();

                    final Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    // The type becomes multipart/mixed below when there are attachments.
                    mailIntent.setType("message/rfc822");
                    String body = log;
                    if ( isDescriptionVisible() )
                        body = "DESCR: "+getDescription() + "\n\n"+log;
                    mailIntent.putExtra(Intent.EXTRA_TEXT, body);
                    if ( streams != null && streams.size() > 0 ) {
                        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
                        mailIntent.setType("multipart/mixed");

                        if ( Logger.debugEnabled )
                            for ( Uri uri : streams )
                                Logger.debug("crash attached stream %s", uri.toString());
                    }
					// The recipient comes from AppUtils.getStringOrDefault, given the resource
					// name and the library's default address.
					mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppUtils.getStringOrDefault(this, "log_appcrash_report_email", getString(R.string.lib_log_appcrash_default_email)) });
						String title = getString(R.string.lib_log_appcrash_mail_subj_text, appName);
						// A nonzero id means the app supplies its own subject format, which is
						// then formatted with the app name.
						if (AppUtils.getResourceId(this,"string","log_appcrash_report_email_subject") != 0)
						    title = getString(AppUtils.getResourceId(this,"string","log_appcrash_report_email_subject"), appName);
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);

					final Intent chooser = Intent.createChooser(mailIntent, getString(R.string.lib_log_appcrash_email_chooser_title));
					if (chooser != null) {
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(chooser);
                        // The activity closes only after the chooser has been started; the
                        // validation warning leaves it open.
                        closeDialog = true;
					}
				}
			}
			if (closeDialog)
				finish();
			break;
		}
	}

	/**
	 * initDialog makes this group visible for non-fatal reports.
	 */
	private boolean isDescriptionVisible() {
		final View v = findViewById(R.id.lib_log_crashdialog_description_group);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private String getDescription() {
		final EditText et = (EditText) findViewById(R.id.lib_log_crashdialog_description);
		// Returns "" for a missing view or text, so callers can trim the result without null
		// checks.
		return et == null ? "" : et.getText() == null ? "" : et.getText().toString();
	}

	/**
	 * Deletes every file in the crash file's directory, not just the crash file itself, and needs
	 * crashFile to be non-null.
	 */
	final void clearCrashFiles() {
		final File f = new File(crashFile);
		final String dir = f.getParent();
		if (dir != null) {
			final File fd = new File(dir);
			if (fd.isDirectory()) {
				for (final File fc : fd.listFiles()) {
					fc.delete();
				}
			}
		}
	}

    /**
     * Writes the reader's remaining text into a new zip at destFile with a single entry named
     * after destFile without ".zip", so logcat.txt.zip holds logcat.txt. Returns true only if the
     * copy finished. Both output streams are closed even on failure, but the reader is left open.
     */
    private static boolean writeZipEntry(final BufferedReader from, final File destFile) {
        Logger.debug("Copy stream XX => %s", destFile.getAbsolutePath());
        boolean rc = false;

        FileOutputStream fo = null;
        ZipOutputStream zo = null;
        try {
            fo = new FileOutputStream(destFile);
            zo = new ZipOutputStream(fo);
            final ZipEntry ze = new ZipEntry(Pattern.compile("\\.zip$").matcher(destFile.getName()).replaceAll(""));
            zo.putNextEntry(ze);
            rc = copyReader(from, new BufferedWriter(new OutputStreamWriter(zo)));
            zo.closeEntry();
        } catch (final Exception e) {
            Logger.logException("Error writing to stream", e);
            rc = false;
        }

        if (zo != null)
            try {
                zo.close();
            } catch (final IOException e) {
            }
        if (fo != null)
            try {
                fo.close();
            } catch (final IOException e) {
            }

        return rc;
    }

    /**
     * Returns false if fromFile can't be opened; otherwise the result is writeZipEntry's.
     */
    private static boolean copyStreamToZip(final File fromFile, final File destFile) {
		Logger.debug("Copy stream %s => %s", fromFile.getAbsolutePath(), destFile.getAbsolutePath());
		boolean rc = false;

		FileInputStream fi = null;
		try {
		    fi = new FileInputStream(fromFile);
			rc = writeZipEntry(new BufferedReader(new InputStreamReader(fi)), destFile);
		} catch ( final Exception e) {
            Logger.logException("Error reading from stream", e);
		}

		if (fi != null)
			try {
				fi.close();
			} catch (final IOException e) {
			}

		return rc;
	}

	/**
	 * Copies in 1024-char chunks until read returns -1. The flush pushes the buffered characters
	 * into the zip stream before closeEntry. Any error yields false.
	 */
	private static boolean copyReader(final BufferedReader from, final BufferedWriter to) {
		boolean rc = false;
		try {
			final char buf[] = new char[1024];
			int r;
			while ((r = from.read(buf)) > 0) {
				to.write(buf, 0, r);
			}
			to.flush();
			rc = true;
		} catch (final Exception e) {
		}
		return rc;
	}

	/**
	 * Collects lines up to the end of the file or the "======Logcat log:" marker, each followed by
	 * "\n", and returns them. Returns null on any exception, and also when crashFile is null.
	 */
	final String readCrashLog() {
		String log = null;

		if (crashFile != null) {
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(crashFile);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);

				final StringBuilder logBuilder = new StringBuilder();

				while (true) {
					final String line = br.readLine();
					// Reaching the end of the file also builds the attachments; in that case the
					// reader is exhausted and logcat.txt.zip holds an empty entry.
					if (line == null || line.equals("======Logcat log:")) {
                        // everything after the marker is the logcat dump, attached as a zip
                        final ArrayList<Uri> newStreams = new ArrayList<>();

                        final File zipFile = new File( streamsDir, "logcat.txt.zip");
                        if ( writeZipEntry(br, zipFile) )
                            newStreams.add(Uri.fromFile(zipFile));

                        if ( streams != null )
                            for ( final Uri file : streams) {
                                // The URI's scheme-specific part is used as a local path, and the
                                // copy is named after the last path segment plus ".zip".
                                final File srcFile = new File(file.getSchemeSpecificPart());
                                final File dstFile = new File( streamsDir, file.getLastPathSegment() + ".zip" );
                                if ( copyStreamToZip(srcFile, dstFile) )
                                   newStreams.add(Uri.fromFile(dstFile));
                            }

                        // Copies that failed are dropped, so streams refers only to zips inside
                        // streamsDir.
                        streams = newStreams;
						break;
					}
					logBuilder.append(line).append("\n");
				}
				log = logBuilder.toString();
			} catch (final Exception e) {
				return null;
			} finally {
				try {
					if (br != null)
						br.close();
					if (br != null)
						isr.close();
					if (br != null)
						fis.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		return log;
	}

    /**
     * Assigned by CrashLogCollectTask; null when the directory could not be created.
     */
    File streamsDir;

    /**
     * Called from the task's onPostExecute or from a restore in onCreate; it sets the layout and
     * wires the three buttons to onClick.
     */
    final void initDialog() {
		setContentView(R.layout.lib_log_crash_report_dialog);
		String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		((TextView) findViewById(R.id.lib_log_crashdialog_title)).setText(getString(fatal ? R.string.lib_log_crashdialog_title_appcrash : R.string.lib_log_crashdialog_title_appcrash_non_fatal, appName));
		((TextView) findViewById(R.id.lib_log_crashdialog_message)).setText(getString(fatal ? R.string.lib_log_crashdialog_message_appcrash : R.string.lib_log_crashdialog_message_appcrash_non_fatal, appName));
		findViewById(R.id.lib_log_crashdialog_negative_button).setOnClickListener(this);
		findViewById(R.id.lib_log_crashdialog_neutral_button).setOnClickListener(this);
		findViewById(R.id.lib_log_crashdialog_positive_button).setOnClickListener(this);
		if (!fatal) {
			findViewById(R.id.lib_log_crashdialog_description_group).setVisibility(View.VISIBLE);
		}
	}

  /**
   * Back presses are ignored, so the user has to choose one of the dialog buttons.
   */
  @Override
	public void onBackPressed() {
	}
}
