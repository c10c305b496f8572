/*
 * Base class for simple dialog-styled activities. onCreate inflates lib_dialog_activity, caches
 * the title area, buttons and splitter, wires all three buttons to one ButtonClickListener, and
 * sets the title to the application label. Subclasses implement onDialogAction, which runs on a
 * button press and on back. updateButtons reads the cached fields, so it must run only after
 * onCreate.
 */
package fennevio.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;

/**
 * Класс для обслуживания простых диалогов
 */
public abstract class DialogActivity extends Activity
{
    private   ViewGroup       root;
    private   View            buttonsSplitter;
    private   Button          neutralButton;
    private   Button          negativeButton;
    private   Button          positiveButton;
    /**
     * Built during field initialization with a reference to this activity, before onCreate runs.
     */
    private   View.OnClickListener clickListener = new ButtonClickListener(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lib_dialog_activity);

        root = (ViewGroup) findViewById(R.id.lib_root);
        negativeButton = (Button) findViewById(R.id.negative_button);
        positiveButton = (Button) findViewById(R.id.positive_button);
        neutralButton = (Button) findViewById(R.id.neutral_button);
        buttonsSplitter = findViewById(R.id.lib_buttons_splitter);

        negativeButton.setOnClickListener(clickListener);
        positiveButton.setOnClickListener(clickListener);
        neutralButton.setOnClickListener(clickListener);

        // Goes through the overridden setTitle, so the label lands in the layout's title view.
        setTitle(getApplicationInfo().loadLabel(getPackageManager()).toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // The title is written into the layout's own TextView, and the call is skipped when that
        // view is absent.
        TextView titleView = (TextView) findViewById(R.id.lib_dialog_activity_title);
        if (titleView != null) titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId)
    {
        setTitle(getString(titleId));
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back only closes the activity if onDialogAction does so.
        onDialogAction();
    }

    protected final void updateButtons()
    {
        String str;
        Button button;
        str = getString(R.string.btn_close);
        button = (Button) findViewById(R.id.positive_button);
        button.setText(str);
        // The positive button always gets the close label here.
        button.setVisibility(str != null ? View.VISIBLE : View.GONE);

        // The splitter is visible only when both positive and negative buttons are visible; the
        // neutral button is not considered.
        boolean showPositive = (positiveButton.getVisibility() == View.VISIBLE);
        boolean showNegative = (negativeButton.getVisibility() == View.VISIBLE);

        buttonsSplitter.setVisibility(showPositive && showNegative ? View.VISIBLE : View.GONE);
    }

    protected abstract void onDialogAction();
}
