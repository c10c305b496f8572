/*
 * Handles the three buttons of the screenshot action popup for one image path. Cancel deletes the
 * file, remote sharing hands the path to PreviewActivity, and local saving shows a toast and
 * requests a media scan. Every click closes the popup and resets the owner, and closing the popup
 * any other way also resets it through onDismiss.
 */
package fennevio.apps.screen.pro1;

import android.view.View;
import android.widget.PopupWindow;

import fennevio.apps.screen.PreviewActivity;
import fennevio.apps.screen.ShoterService;
import fennevio.lib.misc.utils.StringUtils;

import java.io.File;

/**
 * Обработчик пунктов меню действий над скриншотом
 */
final class ActionMenuItemListener implements View.OnClickListener, PopupWindow.OnDismissListener
{
    final ShotSaver owner;
    private String path;
    /**
     * Assigned by ActionMenuListener right after construction; it must be set before any click
     * reaches onClick.
     */
    PopupWindow popup;

    ActionMenuItemListener(final ShotSaver owner, final String path)
    {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void onClick(final View target)
    {
        switch (target.getId())
        {
            case R.id.btn_cancel:
                new File(path).delete();
                break;

            case R.id.btn_save_remote:
                PreviewActivity.shareScreenshot(owner.context, path);
                break;

            case R.id.btn_save_local:
                // An empty path shows the screenshot error instead of a toast and scan.
                if (StringUtils.isEmpty(path))
                {
                    ShoterService.showScreenshotError(owner.context);
                }
                else
                {
                    File f = new File(path);
                    ShoterService.showSavedToast(owner.context, f.getName());
                    PreviewActivity.scanExternalStorage(owner.context, path);
                }
                break;
        }

        // Every menu button ends by closing the menu and resetting the owner; onDismiss resets it too.
        popup.dismiss();
        owner.reset();
    }

    @Override
    public final void onDismiss()
    {
        owner.reset();
    }
}
