/*
 * Headless activity that dispatches three launcher actions and then finishes. A create-shortcut
 * request returns the description built by createShortcutIntent. The SHOT_NOW action that the
 * shortcut fires starts ShoterService with SHOT_ON_CLICK, and a long press of search starts it
 * with SHOT_ON_SEARCH. Any other action, or a missing intent, matches no branch and does not
 * finish.
 */
package fennevio.apps.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.misc.utils.IntentUtils;

public class CreateShortcutActivity extends Activity {

    @Override
    protected void onStart() {
	super.onStart();

	Intent activityIntent = getIntent();

	String action = activityIntent == null ? null : activityIntent.getAction();

	if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
	    Intent result = createShortcutIntent(this);

	    setResult(RESULT_OK, result);

	    finish();
	} else if ("fennevio.apps.screen.SHOT_NOW".equals(action)) {
	    Intent intent = IntentUtils.intentFor(ShoterService.class);
	    intent.setAction("fennevio.apps.screen.SHOT_ON_CLICK");
	    startService(intent);
	    finish();
	} else if (Intent.ACTION_SEARCH_LONG_PRESS.equals(action)) {
	    Intent intent = IntentUtils.intentFor(ShoterService.class);
	    intent.setAction("fennevio.apps.screen.SHOT_ON_SEARCH");
	    startService(intent);
	    finish();
	}
    }

    /**
     * The inner intent carries only the SHOT_NOW action, so a tap is routed to whichever component
     * handles it, in a new task kept out of recents. The outer intent is a bundle of shortcut
     * extras with no action; callers set one when needed.
     */
    public static Intent createShortcutIntent(Context context) {

	Intent shotNow = new Intent("fennevio.apps.screen.SHOT_NOW");
	shotNow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	shotNow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	shotNow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	shotNow.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	Intent shortcut = new Intent();
	Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_app);

	shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shotNow);
	shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.shortcut_title));
	shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

	return shortcut;
    }
}
