/*
 * Routes clicks from the dialog's neutral, negative and positive buttons to
 * DialogActivity.onDialogAction. The id is mapped to an index from 0 to 2, but only its sign is
 * checked. So all three buttons trigger the same action, and clicks from other views are ignored.
 */
package fennevio.lib.app;

import android.view.View;

import fennevio.apps.screen.pro1.R;

/**
 * Слушатель нажатий кнопок
 */
final class ButtonClickListener implements View.OnClickListener
{
    final DialogActivity activity;

    ButtonClickListener(final DialogActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v)
    {
        // Stays -1 for any id not listed below, which skips the action.
        int which = -1;

        switch (v.getId())
        {
            case R.id.neutral_button:
                which = 0;
                break;

            case R.id.negative_button:
                which = 1;
                break;

            case R.id.positive_button:
                which = 2;
                break;
        }

        if (which >= 0) activity.onDialogAction();
    }
}
