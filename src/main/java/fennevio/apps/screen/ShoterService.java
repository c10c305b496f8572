/*
 * Runs as a long-lived Android service that takes screenshots through a root shell. Every start
 * goes through handleCommand: the three shot actions look up a per-action delay and start a
 * ScreenshotTask, while any other intent, including the null one after a sticky restart, turns
 * shake detection and the ongoing notification on or off from current preferences. One static
 * RootSession is shared with the static root check and recreated whenever it is missing or
 * unusable. screenshotTask acts as a busy flag, so one shot runs at a time until dismissProgress
 * clears it.
 */
package fennevio.apps.screen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import fennevio.apps.screen.contract.ActivityConfigurator;
import fennevio.apps.screen.contract.ShotHandler;
import fennevio.apps.screen.contract.ShotNotifier;
import fennevio.apps.screen.pro1.R;
import fennevio.lib.log.Logger;
import fennevio.lib.misc.ObjectFactory;
import fennevio.lib.misc.root.ExecResult;
import fennevio.lib.misc.root.RootSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
 * Main screen-shooter service
 *
 */
public class ShoterService extends Service implements ShakeListener {
	
	public static ComponentName start(Context context) {
		return context.startService(makeServiceIntent(context));
	}
	
	public static boolean stop(Context context) {
		return context.stopService(makeServiceIntent(context));
	}
	
	private static Intent makeServiceIntent(Context context) {
		return new Intent(context, ShoterService.class);
	}
	
	/**
	 * Listens for screen on and off broadcasts; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private ScreenStateReceiver screenReceiver;
	
	public static void showSavedToast(Context context, String savedTo) {
		Toast.makeText(context,
				context.getString(R.string.toast_screenshot_made, savedTo),
				Toast.LENGTH_SHORT).show();
	}
	
	public static void showScreenshotError(Context context) {
		if (Logger.errorEnabled)
			Logger.error("Can't get screenshot");
		
		Toast.makeText(context,
				R.string.toast_cant_get_screenshot,
				Toast.LENGTH_SHORT).show();

		// Uses this class's own debug flag, refreshed from the debug preference, not Logger's.
		if (debugEnabled)
			Logger.reportNonFatal(context, "Can't get screenshot");
	}
	
	static void reportShot(String path) {
		ShotNotifier notifier = ObjectFactory.create(ShotNotifier.class);
		notifier.onShot(path);
	}
	
	static void reportShot() {
		ShotNotifier notifier = ObjectFactory.create(ShotNotifier.class);
		notifier.onShot();
	}
	
	void playShutterSound() {
		// Does nothing once onDestroy has released the pool.
		if (soundPool != null)
			soundPool.play(shutterSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}
	
	void playShotStartSound() {
		playShutterSound();
	}
	
	void playShotDoneSound(String path) {
		// Reports through the ShotNotifier from ObjectFactory, with the path only when one is
		// known.
		if (path == null)
			reportShot();
		else
			reportShot(path);
	}
	
	void dismissProgress() {
		// Clearing the task lets takeScreenshot accept the next request.
		screenshotTask = null;
	}
	
	void clearShotPath() {
		ObjectFactory.create(ShotHandler.class).reset();
	}
	
	private static String makeScreenshotPath(String dir, String ext) {
		File base = new File(dir);
		// Gives null if the directory cannot be created or the path names a regular file.
		if (!base.exists() && !base.mkdirs())
			return null;
		
		if (base.exists() && base.isFile())
			return null;
		
		// Names have minute precision, so several shots within one minute get numeric suffixes.
		String fileName = new SimpleDateFormat("yyyyMMdd_HHmm").format(Calendar.getInstance().getTime());
		String baseName = new StringBuilder(dir).append("/screen_").append(fileName).toString();
		
		// Tries screen_<yyyyMMdd_HHmm> plus ext, then _1 up to _99 before ext, returning the first
		// unused name; if all 100 exist the result is null.
		for(int i = 0; i < 100; ++i) {
			StringBuilder fn = new StringBuilder(baseName);
			if (i > 0)
				fn.append("_").append(i);
			fn.append(ext);
			if (!new File(fn.toString()).exists())
				return fn.toString(); 
		}
		
		return null;
	}
	
	private String createScreenshotFile() {
		final String dir = settings.getStringPref(prefs, R.string.cfg_shot_dir, R.string.def_shot_dir);
		
		String name = makeScreenshotPath(dir, "." + settings.getStringPref(prefs, R.string.cfg_shot_format, R.string.def_shot_format));
		
		if (name == null) {
			if (Logger.errorEnabled)
				Logger.error("Can't find unused filename in dir " + dir);
			return null;
		} else if (new File(name).exists()) {
			Logger.warn("Screenshot already saved to %s", name);
		} else {
			if (Logger.debugEnabled)
				Logger.debug("Saving screenshot to " + name);

			try {
				// Creating an empty file reserves the name so a later call in the same minute
				// picks the next suffix; on failure the method returns null.
				new FileOutputStream(name).close();
			} catch (IOException e) {
				if (Logger.errorEnabled) {
					Logger.error("IOException of compress:");
					e.printStackTrace();
				}
				name = null;
			}
		}
		return name;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Static so the static checkRootAccess and every service instance share one root shell.
	 */
	static RootSession shell;
	
	NotificationManager notificationManager;
	SoundPool soundPool;
	int shutterSoundId;
	SharedPreferences prefs;
	AppSettings settings;
	
	ShakeDetector shakeDetector;
	
	Notification notification;
	
	/**
	 * Set by the configuration branch; a shot that cannot start then leaves the service running
	 * instead of stopping it.
	 */
	boolean keepRunning;
	
	ScreenshotTask screenshotTask;
	
	private void updateDebugLogging() {
		// Also sets the private static debugEnabled used by showScreenshotError.
		if (settings.getBoolPref(prefs, R.string.cfg_debug, R.bool.def_debug)) {
			debugEnabled = true;
			Logger.setLevel(50);
		} else {
			debugEnabled = false;
			Logger.setLevel(20);
		}
	}
	
	@Override
	public void onCreate() {
		// Logger is initialised first so the rest of the setup can log.
		Logger.init(this);
		
		super.onCreate();
		
		settings = AppSettings.getInstance(getApplicationContext());
		prefs = settings.getPreferences();
		
		updateDebugLogging();
		
		if (Logger.debugEnabled)
			Logger.debug("ShooterService onCreate()");
		
		// One stream on the notification channel; the shutter sound loaded here is what
		// playShutterSound plays.
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		shutterSoundId = soundPool.load(this, R.raw.camera_shot, 1);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		
		screenReceiver = new ScreenStateReceiver(this);
		
		registerReceiver(screenReceiver, filter);
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		if (Logger.debugEnabled)
			Logger.debug("ShooterService onDestroy()");
		
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		if (shakeDetector != null) {
			shakeDetector.unregister();
			shakeDetector = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (notification != null) {
			// Uses notification id 1, the same id handleCommand posts under.
			stopForeground(true);
			notificationManager.cancel(1);
			notification = null;
		}
		
		keepRunning = false;
		
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Older platforms deliver starts here instead of onStartCommand; both routes share
		// handleCommand.
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		
		// A sticky service is restarted with a null intent, which handleCommand treats as a
		// configuration request.
		return Service.START_STICKY;
	}
	
	/**
	 * Caches a successful root check for calls with force false; a failed check leaves it false.
	 */
	private static boolean rootChecked = false;
	
	private void handleCommand(Intent intent) {
		final String action = (intent != null ? intent.getAction() : null);
		
		if (Logger.debugEnabled)
			Logger.debug("ShooterService handleCommand " + action);

		int actionDelay = -1;
		
		// Preferences are reread on every command so changed settings apply without restarting the
		// service.
		prefs = settings.getPreferences();
		updateDebugLogging();
		
		// Each shot action reads its own delay preference; any other action leaves the delay at
		// -1, which selects the configuration branch.
		if ("fennevio.apps.screen.SHOT_ON_CLICK".equals(action)) {
			actionDelay = settings.getIntPref(prefs, R.string.cfg_shot_on_click_delay, R.integer.def_shot_on_click_delay);
		} else if ("fennevio.apps.screen.SHOT_ON_NOTIFY".equals(action)) {
			actionDelay = settings.getIntPref(prefs, R.string.cfg_shot_on_notify_delay, R.integer.def_shot_on_notify_delay);
		} else if ("fennevio.apps.screen.SHOT_ON_SEARCH".equals(action)) {
			actionDelay = settings.getIntPref(prefs, R.string.cfg_delay_on_long_search, R.integer.def_delay_on_long_search);
		}
		
		if (actionDelay >= 0) {
			ActivityConfigurator configurator = ObjectFactory.create(ActivityConfigurator.class);
			// The delay is passed through the ActivityConfigurator from ObjectFactory, and the
			// returned value is used.
			actionDelay = configurator.transform(actionDelay);
		}
		
		// Rebuilt here so both branches below start with a usable shell.
		if (shell == null || !shell.isUsable()) {
			Logger.error("recreating shell");
			if (shell != null) shell.close();
			shell = RootSession.create();
		}
		
		if (actionDelay >= 0) {
			checkRootAccess(this, true);
			takeScreenshot(actionDelay);
		} else {
			keepRunning = true;
			boolean shakeEnabled = settings.getBoolPref(prefs, R.string.cfg_shot_on_shake, R.bool.def_shot_on_shake);
			// The detector is created only when enabled and absent, and dropped when disabled, so
			// repeated commands never create a second one.
			if (shakeEnabled && shakeDetector == null) {
				shakeDetector = new ShakeDetector(getApplicationContext());
				shakeDetector.setListener(this);
			} else if (!shakeEnabled && shakeDetector != null) {
				shakeDetector.unregister();
				shakeDetector = null;
			}
			if (shakeEnabled) {
				int sensitivity = settings.getIntPref(prefs, R.string.cfg_shake_sensitivity, R.integer.def_shake_sensitivity);
				// Values outside 1 to 20 fall back to 10; the detector gets 10 divided by the
				// setting, so 5 gives 2.0 and 20 gives 0.5.
				if (sensitivity <= 0) sensitivity = 10;
				if (sensitivity > 20) sensitivity = 10;
				
				shakeDetector.setSensitivity(10.0f / sensitivity);
			}
			
			boolean notifyEnabled = settings.getBoolPref(prefs, R.string.cfg_shot_on_notify, R.bool.def_shot_on_notify);
			if (notifyEnabled && notification == null) {
				notification = new Notification(R.drawable.ic_stat_notify_shot,
						getString(R.string.notify_summary), System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				notification.defaults = 0;
				
				// Tapping the notification sends SHOT_ON_NOTIFY back to this service, which then
				// shoots after the notify delay.
				Intent onClickIntent = new Intent(this, ObjectFactory.resolveClass(ShoterService.class));
				onClickIntent.setAction("fennevio.apps.screen.SHOT_ON_NOTIFY");
				
				PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, onClickIntent, 0);
				
				notification.setLatestEventInfo(this, getString(R.string.notify_title),
						getString(R.string.notify_summary), pi);
				
				// On Eclair and later the notification also makes the service foreground; earlier
				// versions only post it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
					startForeground(1, notification);
				else
					notificationManager.notify(1, notification);
				
			} else if (!notifyEnabled && notification != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
					stopForeground(true);
				else
					notificationManager.cancel(1);
				notification = null;
			}
		}
	}
	
	@Override
	public final void onShake() {
		if (Logger.debugEnabled)
			Logger.debug("Shake event, requesting screenshot!");
		
		prefs = settings.getPreferences();
		// Shake shots always use zero delay, after rereading preferences.
		takeScreenshot(0);
	}
	
	private void takeScreenshot(int delay) {
		// Requests arriving while a shot is running are dropped, not queued.
		if (screenshotTask != null) {
			if (Logger.noticeEnabled)
				Logger.warn("Screenshot already in progress, ignoring screenshot request");
			return;
		}
		if (!checkRootAccess(this, true)) {
			startActivity(new Intent(this, ErrorMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// A service started only for one shot stops itself when that shot cannot start.
			if (!keepRunning)
				stopSelf();
			return;
		}
		
		final String screenFile = createScreenshotFile();
		if (screenFile == null) {
			Intent errorIntent = new Intent(this, ErrorMessageActivity.class);
			errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("msg_res_id", R.string.no_external_storage_message);
			startActivity(errorIntent);
			if (!keepRunning)
				stopSelf();
			return;
		}
		
		screenshotTask = new ScreenshotTask(this, screenFile);
		// The delay is multiplied by 1000 before reaching the task, so 3 becomes 3000.
		screenshotTask.execute(delay * 1000);
	}
	
	private static boolean debugEnabled;

	public static boolean checkRootAccess(Context context, boolean force) {
		
		// With force false and an earlier success the test is skipped and true is returned.
		if (force || !rootChecked) {
			if (Logger.debugEnabled)
				Logger.debug("Testing for root access");
			
			if (shell == null || !shell.isUsable()) {
				Logger.error("recreating shell");
				if (shell != null) shell.close();
				shell = RootSession.create();
			}
			
			ExecResult er = shell.exec2("echo 1");
			// Root is assumed only if "echo 1" runs without errors and its first output line is
			// exactly "1".
			if (er.hasErrors() || er.outputLines.size() <= 0 || !"1".equals(er.outputLines.get(0))) {
				if (Logger.errorEnabled)
					Logger.error("No root permissions granted!");
				Toast.makeText(context, R.string.toast_no_root_access, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		rootChecked = true;
		return true;
	}
}
