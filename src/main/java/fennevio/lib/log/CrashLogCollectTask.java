/*
 * Collects crash data for CrashReportActivity on a background thread while a progress dialog that
 * cannot be cancelled is shown. onPreExecute shows the dialog. doInBackground picks a timestamped
 * attachment directory, stores it in the activity's streamsDir, has the activity read its crash
 * log and delete the crash files, and then returns. onPostExecute builds the report dialog on a
 * true result, or finishes the activity otherwise, and then dismisses the progress dialog. The
 * task writes the activity's streamsDir and log fields directly, so streamsDir must be assigned
 * before readCrashLog runs.
 */
package fennevio.lib.log;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import fennevio.apps.screen.pro1.R;

import java.io.File;

final class CrashLogCollectTask extends AsyncTask<Void, Void, Boolean> {

	final CrashReportActivity activity;

	private ProgressDialog progressDialog;

	CrashLogCollectTask(final CrashReportActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		return collectCrashData();
	}

	@Override
	protected final void onPostExecute(final Boolean rc) {
		// The null check guards the unboxing; a null or false result finishes the activity instead
		// of showing the report.
		if (rc != null && rc)
			try {
				activity.initDialog();
			} catch (final Exception e) {
			}
		else
			try {
				activity.finish();
			} catch (final Exception e) {
			}

		// Dismissal runs after either branch, and any exception is swallowed so a window that is
		// already gone cannot crash the callback.
		try {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (final Exception e) {
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(activity);

		progressDialog.setMessage(activity.getString(R.string.lib_log_crashdialog_collecting_message));
		// The user cannot dismiss the dialog during collection, so only onPostExecute or
		// onCancelled closes it.
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

	private Boolean collectCrashData() {
		try {
			Thread.sleep(1000);
		} catch (final Exception e) {
		}

        File baseDir = null;
        // With external storage mounted the path is
        // <external>/Android/data/<package>/files/crash_logs/<millis>. Otherwise it is
        // <data>/data/<package>/files/crash_log/<millis>, with both parent folders created first.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
            baseDir = new File( Environment.getExternalStorageDirectory(), "Android/data/"+ activity.getPackageName() + "/files/crash_logs/" + System.currentTimeMillis() );
        else {
            final File dataParentDir = new File(Environment.getDataDirectory(), "data/" + activity.getPackageName() + "/files");
            if (!dataParentDir.exists())
                dataParentDir.mkdirs();

            final File baseParentDir = new File(dataParentDir, "crash_log");
            if (!baseParentDir.exists())
                baseParentDir.mkdirs();

            baseDir = new File(baseParentDir, "" + System.currentTimeMillis());
        }

        Logger.debug("Streams basedir=%s", baseDir.getAbsolutePath());
        // If the directory can't be made, streamsDir stays null and readCrashLog is skipped, so
        // log keeps the empty string set in onCreate.
        if ( !baseDir.exists() && !baseDir.mkdirs()) {
            Logger.error("Can't create streams directory %s", baseDir.getAbsolutePath());
            baseDir = null;
        }

        activity.streamsDir = baseDir;

        if ( activity.streamsDir != null ) {
            Logger.debug("Streams basedir=%s", activity.streamsDir.getAbsolutePath());
            activity.log = activity.readCrashLog();
        }

		// Crash files are removed only after their contents have been read and zipped.
		activity.clearCrashFiles();
		try {
			Thread.sleep(1000);
		} catch (final Exception e) {
		}
		return true;
	}

	@Override
	protected final void onCancelled() {
		try {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (final Exception e) {
		}
	}
}
