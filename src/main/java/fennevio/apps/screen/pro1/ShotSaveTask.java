/*
 * Finishes a screenshot preview. It takes the owner's preview window and clears that field. If a
 * window was there, it hides it, shows the saved toast with the file name and requests a media
 * scan of the path.
 */
package fennevio.apps.screen.pro1;

import fennevio.apps.screen.PreviewActivity;
import fennevio.apps.screen.ShoterService;
import fennevio.apps.screen.overlay.PreviewOverlay;

import java.io.File;

/**
 * Задача завершения показа превью скриншота
 */
final class ShotSaveTask implements Runnable
{
    final String   path;
    final ShotSaver owner;

    ShotSaveTask(final ShotSaver owner, final String path)
    {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run()
    {

        PreviewOverlay preview = owner.previewWindow;
        // Clearing the field before the check means a second run finds null and does nothing.
        owner.previewWindow = null;

        if (preview != null)
        {
            preview.hide();
            ShoterService.showSavedToast(owner.context, new File(path).getName());
            PreviewActivity.scanExternalStorage(owner.context, path);
        }
    }
}
