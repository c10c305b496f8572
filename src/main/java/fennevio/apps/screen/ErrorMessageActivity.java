/*
 * Dialog-style activity that shows one string resource and closes when its dialog action fires.
 * The resource id comes from the msg_res_id extra, and the no-root message is used when the extra
 * or the intent is missing.
 */
package fennevio.apps.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.app.DialogActivity;

public class ErrorMessageActivity extends DialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	int msgResId;

	Intent intent = getIntent();
	if (intent != null) {
	    msgResId = intent.getIntExtra("msg_res_id", R.string.no_root_access_message);
	} else {
	    msgResId = R.string.no_root_access_message;
	}

	String message = getString(msgResId);

	TextView tv = (TextView) findViewById(R.id.message);
	if (tv != null) {
	    tv.setText(message);
	    tv.setVisibility(message != null ? View.VISIBLE : View.GONE);
	}

	updateButtons();
    }

    @Override
    protected final void onDialogAction() {
	finish();
    }
}
