/*
 * Full-screen preview shown after a screenshot, letting the user discard, keep or share the image
 * file. The path sits in a static field and is also written to saved state, so it survives
 * recreation. showScreenshot resets the per-shot flags and either hands the path to
 * LoadPreviewTask or, with no path, shows a progress state with saving disabled. Tapping the
 * background fades the button bar in or out. Discarding deletes the file unless it was shared, and
 * keeping it triggers a media scan.
 */
package fennevio.apps.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;

import fennevio.apps.screen.contract.KeyProvider;
import fennevio.apps.screen.pro1.R;
import fennevio.lib.log.Logger;
import fennevio.lib.misc.ObjectFactory;
import fennevio.lib.misc.app.ExActivity;

import java.io.File;

public class PreviewActivity extends ExActivity implements OnClickListener, AnimationListener {

    /**
     * Set in onResume and cleared in onPause and finish, so finishCurrent only reaches an instance
     * that is in the foreground.
     */
    private static PreviewActivity currentInstance;
    /**
     * Static, so it is shared by every instance and outlives any one of them. Null means no file
     * is held, which also stops cancel from deleting anything.
     */
    private static String screenshotPath;

    ImageView previewImage;

    View progressView;
    View messageView;

    private View buttonsView;

    /**
     * Target visibility of the button bar, applied in onAnimationEnd once the fade finishes.
     */
    private int buttonsVisibility;
    /**
     * True while a fade runs, so background taps during its 300 ms are ignored.
     */
    private boolean animating;

    private AppSettings prefsHelper;
    private SharedPreferences prefs;

    /**
     * Set once the file is offered for sharing, so cancel or back no longer deletes it. Reset for
     * each new screenshot.
     */
    private boolean shared;
    private boolean showToast;
    private boolean uploading;

    private Button actionButton;

    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	rootView = getLayoutInflater().inflate(R.layout.screenshot_preview_activity, null);

	setContentView(rootView);

	findViewById(R.id.btn_cancel).setOnClickListener(this);
	findViewById(R.id.btn_save_local).setOnClickListener(this);
	findViewById(R.id.btn_save_remote).setOnClickListener(this);

	findViewById(R.id.root).setOnClickListener(this);

	buttonsView = findViewById(R.id.buttons);

	previewImage = (ImageView) findViewById(R.id.img_preview);

	progressView = findViewById(R.id.progress);
	messageView = findViewById(R.id.message);
	
	// btn_cancel doubles as the action button. Its label reads discard for a fresh shot and close
	// after sharing, while its click always runs the cancel case.
	actionButton  = (Button)findViewById(R.id.btn_cancel);

	prefsHelper = AppSettings.getInstance(getApplicationContext());
	prefs = prefsHelper.getPreferences();
	showToast = prefsHelper.getBoolPref(prefs, R.string.cfg_notify_toast, R.bool.def_notify_toast);

	// A recreated activity restores the path from saved state instead of reading the launch intent
	// again.
	if (savedInstanceState != null) {
	    String file = savedInstanceState.getString("file");

	    Logger.debug("savedInstance file=%s", file);
	    showScreenshot(file);
	} else {
	    Intent intent = getIntent();

	    if (intent != null) {
		handleIntent(intent);
	    }
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	currentInstance = this;
	uploading = false;
    }

    @Override
    protected void onPause() {
	super.onPause();

	Logger.debug("PreviewActivity onPause()");
	
	currentInstance = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putString("file", screenshotPath);

	Logger.debug("saveToInstance file=%s", screenshotPath);
    }

    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	if (intent != null) {
	    handleIntent(intent);
	}
    }

    @Override
    protected void onStart() {
	super.onStart();
	KeyProvider keyProvider = ObjectFactory.instantiate(KeyProvider.class, this);
	com.flurry.android.e.a();
	com.flurry.android.e.a(this, keyProvider.getKey());
    }

    @Override
    protected void onStop() {
	com.flurry.android.e.a(this);
	super.onStop();
    }

    private void handleIntent(Intent intent) {
	String file = intent.getStringExtra("file");
	Logger.debug("PreviewActivity handleIntent file=%s", file);
	showScreenshot(file);
    }

    @Override
    public void onBackPressed() {
	handleClick(R.id.btn_cancel);
    }

    public void onClick(View v) {
	handleClick(v.getId());
    }
    
    @Override
    public void finish() {
	super.finish();
	Logger.debug("PreviewActivity finish()");
	currentInstance = null;
    }

    private void handleClick(int idRes) {

	switch (idRes) {

	case R.id.btn_cancel:
	    // Deletes only when a path is held and was not shared. After save-local the path is
	    // already null, so a later cancel deletes nothing.
	    if (screenshotPath != null && !shared) {
		Logger.debug("unused screenshot: %s, deleting", screenshotPath);
		File f = new File(screenshotPath);
		if (f.exists())
		    f.delete();
		screenshotPath = null;
	    }
	    finish();
	    break;

	case R.id.root:
	    if (!animating) {
		animating = true;

		View message = findViewById(R.id.message);
		if (message.getVisibility() == View.VISIBLE) {
		    message.setVisibility(View.INVISIBLE);
		}

		Animation anim;

		// When fading in, the bar is made visible first so the fade shows. When fading out it
		// stays visible until onAnimationEnd sets GONE, because fill-after is off and the view
		// returns to full opacity when the animation ends.
		if (buttonsView.getVisibility() == View.GONE) {
		    anim = new AlphaAnimation(0, 1);
		    buttonsVisibility = View.VISIBLE;
		    buttonsView.setVisibility(View.VISIBLE);
		} else {
		    anim = new AlphaAnimation(1, 0);
		    buttonsVisibility = View.GONE;
		}

		anim.setFillBefore(true);
		anim.setFillAfter(false);
		anim.setDuration(300);
		anim.setAnimationListener(this);
		buttonsView.startAnimation(anim);
	    }
	    break;

	case R.id.btn_save_local:

	    // An empty or missing path shows the error. Either way the path is cleared and the
	    // activity finishes, so the file stays on disk.
	    if (screenshotPath == null || screenshotPath.length() == 0) {
		ShoterService.showScreenshotError(this);
	    } else {
		File f = new File(screenshotPath);
		if (showToast) {
		    ShoterService.showSavedToast(this, f.getName());
		}
		scanExternalStorage(this, screenshotPath);
	    }

	    screenshotPath = null;

	    finish();
	    break;

	case R.id.btn_save_remote:

	    // Sharing leaves the activity open for the user to return and close. The path stays set,
	    // but the shared flag keeps cancel from deleting the file.
	    if (screenshotPath == null || screenshotPath.length() == 0) {
		ShoterService.showScreenshotError(this);
	    } else {
	    	uploading = true;
	    	shared = true;
	    	actionButton.setText(R.string.close);
	    	shareScreenshot(this, screenshotPath);
	    }
	}
    }    

    /**
     * Offers the file as an image through the system chooser. A caller that is not an activity,
     * such as a service, needs FLAG_ACTIVITY_NEW_TASK to start it.
     */
    public static void shareScreenshot(Context context, String screenshotPath) {
            
        Intent photoIntent= new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(new File(screenshotPath));
        photoIntent.putExtra("sms_body", "\nby Screenshot ER");
        photoIntent.setType("image/*");
        photoIntent.putExtra(Intent.EXTRA_STREAM, uri);
        photoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        Intent chooser = Intent.createChooser(photoIntent, context.getString(R.string.share_chooser_title));
        if(!(context instanceof Activity)) {
        	chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
    
    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
	buttonsView.setVisibility(buttonsVisibility);
	animating = false;
    }

    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Each call starts a fresh preview state: flags cleared, label reset to discard, and the bar
     * hidden before the new image loads.
     */
    private void showScreenshot(String file) {
	
	screenshotPath = file;
	
	uploading = false;
	shared = false;
	actionButton.setText(R.string.discard);

	buttonsView.setVisibility(View.GONE);

	// A null path shows the progress state: the old image is cleared and both save buttons are
	// disabled.
	if (file == null) {
	    previewImage.setImageBitmap(null);
	    progressView.setVisibility(View.VISIBLE);
	    messageView.setVisibility(View.GONE);
	    findViewById(R.id.btn_save_local).setEnabled(false);
	    findViewById(R.id.btn_save_remote).setEnabled(false);
	} else {
	    new LoadPreviewTask(this).execute(file);
	}
    }

    public static void scanExternalStorage(Context context, String file) {
	// This asks the media scanner for the new file alone; MEDIA_MOUNTED is a protected broadcast.
	Uri data = Uri.fromFile(new File(file));
	Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data);
	context.sendBroadcast(mediaScan);
    }

    /**
     * Can be called from any context, and NEW_TASK lets a service use it. An empty path adds no
     * extra, so handleIntent reads null and the preview shows its progress state:
     * startPreview(ctx, "") behaves like startPreview(ctx, null).
     */
    public static void startPreview(Context context, String filePath) {
	Logger.debug("starting PreviewActivity");

	Intent intent = new Intent(context, PreviewActivity.class);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	if (filePath != null && filePath.length() > 0) {
	    intent.putExtra("file", filePath);
	}
	context.startActivity(intent);
    }

    public static void finishCurrent() {
	// The static field is read once into a local, so it being cleared between the check and the
	// call cannot lead to a call on null.
	PreviewActivity instance = currentInstance;
	if (instance != null) {
	    instance.finish();
	}
    }
}
