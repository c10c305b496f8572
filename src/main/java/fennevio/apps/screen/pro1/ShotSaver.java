/*
 * Handles a finished screenshot. PreviewController.handle is tried first, and this class acts only
 * when that returns false and previewMode is 3. In that case it shows the preview with a timed
 * save task and a tap listener that opens the action menu. Other modes return false.
 */
package fennevio.apps.screen.pro1;

import android.content.Context;
import android.view.View;

import fennevio.apps.screen.PreviewController;
import fennevio.lib.misc.utils.StringUtils;

/**
 * Основной класс для обработки итогового результата процесса снятия скриншота
 */
public class ShotSaver extends PreviewController
{
    public ShotSaver(final Context context)
    {
        super(context);
    }

    @Override
    public final boolean handle(final String rawImagePath)
    {
        boolean processed;

        // The assignment keeps super's result, so processed is false when execution goes past this
        // branch.
        if (processed = super.handle(rawImagePath))
        {
            return true;
        }

        switch (previewMode)
        {
            case 3:
            {
                Runnable task;
                View.OnClickListener listener;

                // With no path there is nothing to save or act on, so the preview gets neither a
                // task nor a listener.
                if (StringUtils.isEmpty(rawImagePath))
                {
                    task = null;
                    listener = null;
                }
                else
                {
                    task = new ShotSaveTask(this, rawImagePath);
                    // The listener gets the same task, so a tap can cancel the timed save before
                    // the menu opens.
                    listener = new ActionMenuListener(this, task, rawImagePath);
                }

                showPreview(rawImagePath, listener, task);
                processed = true;
            }

        }

        return processed;
    }
}
