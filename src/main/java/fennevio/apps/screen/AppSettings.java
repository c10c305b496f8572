/*
 * Hands out one process-wide settings object and reads typed preference values from a private
 * preferences file. Each typed getter turns a resource id into the preference key and another
 * resource id into the default value, so keys and defaults live in app resources rather than in
 * code. Callers first fetch the SharedPreferences with getPreferences and then pass it into each
 * getter. The Resources object is looked up lazily and then cached on the shared instance.
 */
package fennevio.apps.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public final class AppSettings {

	private Context context;
	private static AppSettings instance;
	private Resources resources;

	private AppSettings(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Unsynchronized lazy creation, so it relies on being first called from one thread, such as
	 * the main thread.
	 */
	public static final AppSettings getInstance(final Context context)
	{
		// Only the first caller's application Context is kept; contexts passed later are ignored.
		if (instance == null)
			instance = new AppSettings(context.getApplicationContext());
		return instance;
	}

	/**
	 * Opens the same named file in private mode on every call, so all callers read and write one
	 * shared store.
	 */
	public final SharedPreferences getPreferences() {
		return context.getSharedPreferences("screenshoter", Context.MODE_PRIVATE);
	}

	private String getResourceString(int resId) {
		return context.getString(resId);
	}

	/**
	 * The default comes from a string resource, so prefs that hold numbers as text are parsed by
	 * the caller.
	 */
	public final String getStringPref(final SharedPreferences prefs,
			final int keyId, final int defId) {
		String key = getResourceString(keyId);
		if (resources == null)
			resources = context.getResources();
		String defVal = resources.getString(defId);
		return prefs.getString(key, defVal);
	}

	public final int getIntPref(final SharedPreferences prefs, final int keyId, final int defId) {
		String key = getResourceString(keyId);
		
		if (resources == null)
			resources = context.getResources();
		// The default must be an integer resource and the stored value an int; a value stored
		// under another type makes getInt throw ClassCastException.
		int defVal = resources.getInteger(defId);
		return prefs.getInt(key, defVal);
	}
	
	public final boolean getBoolPref(final SharedPreferences prefs, final int keyId, final int defId) {
		String key = getResourceString(keyId);
		
		if (resources == null)
			resources = context.getResources();
		boolean defVal = resources.getBoolean(defId);
		return prefs.getBoolean(key, defVal);
	}
}
