/*
 * Opens the action menu when the preview is tapped. It cancels the preview's pending save task,
 * inflates preview_actions with one shared ActionMenuItemListener on all three buttons, and shows
 * the menu as a popup anchored below the tapped view. It then clears the preview's click listener,
 * so further taps on the preview open no second menu.
 */
package fennevio.apps.screen.pro1;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import fennevio.lib.misc.ObjectFactory;

/**
 * Слушатель нажатия на превью скриншота, показывающий меню действий
 */
final class ActionMenuListener implements View.OnClickListener
{
    final String   path;
    final Runnable callback;
    final ShotSaver owner;

    ActionMenuListener(final ShotSaver shotSaver, final Runnable shotSaveTask, final String rawImagePath)
    {
        owner = shotSaver;
        callback = shotSaveTask;
        path = rawImagePath;
    }

    @Override
    public final void onClick(final View parent)
    {
        // callback is the ShotSaveTask that ShotSaver built for this preview; it is cancelled
        // before the menu opens.
        ObjectFactory.cancelRunnable(callback);

        ActionMenuItemListener listener = new ActionMenuItemListener(owner, path);

        View menu = LayoutInflater.from(owner.context).inflate(R.layout.preview_actions, null, false);
        menu.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        menu.findViewById(R.id.btn_save_local).setOnClickListener(listener);
        menu.findViewById(R.id.btn_save_remote).setOnClickListener(listener);

        // The last argument makes the popup focusable.
        PopupWindow popup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        listener.popup = popup;
        // The item listener also hears the dismissal, which resets the owner.
        popup.setOnDismissListener(listener);
        popup.showAsDropDown(parent);
        owner.previewWindow.setOnClickListener(null);
    }
}
