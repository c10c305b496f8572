/*
 * Manages one transparent LinearLayout shown as a system-alert window above other apps, used to
 * hold a screenshot thumbnail. Size, gravity and margins live in fields, and buildLayoutParams
 * turns them into fresh window params on every call. So setSize, moveToCorner and resetMargins
 * change the fields and push new params with updateViewLayout only while the window is shown. show
 * and hide check the shown flag, so repeated calls neither add nor remove the view twice.
 * inflateThumbnail fills the root with the preview layout, and findImageView looks up the image
 * inside it.
 */
package fennevio.apps.screen.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import fennevio.apps.screen.pro1.R;

/**
 * Накрывашка для показа результата сделанного фото
 */
public final class PreviewOverlay
{
    private LayoutInflater inflater;
    private Context        context;

    private LinearLayout  root;
    private WindowManager windowManager;
    private boolean       shown;
    private int           x         = 0;
    private int           y         = 0;
    private int           width     = LayoutParams.WRAP_CONTENT;
    private int           height    = LayoutParams.WRAP_CONTENT;
    private int           gravity   = Gravity.CENTER;
    private float         verticalMargin = 0F;
    private float         horizontalMargin = 0F;


    public PreviewOverlay(final Context context)
    {
        super();
        // The application context is kept and used for every service and inflater below, so the
        // overlay keeps no reference to the passed-in context.
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(this.context);
        root = new LinearLayout(this.context);
        root.setBackgroundColor(Color.TRANSPARENT);
    }
    
    private WindowManager.LayoutParams buildLayoutParams()
    {
        // TYPE_SYSTEM_ALERT puts the window above other apps, and FLAG_NOT_TOUCH_MODAL lets
        // touches outside its bounds reach the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                x,
                y,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        
        params.gravity = gravity;
        // Window margins are fractions of the screen size, so 0.01 on a 1080-pixel-wide screen
        // moves the window about 11 pixels from the edge set by gravity.
        params.verticalMargin = verticalMargin;
        params.horizontalMargin = horizontalMargin;
        
        return params;
    }
    

    public final void show()
    {
        if (!shown)
        {
            WindowManager.LayoutParams params = buildLayoutParams();
            // Adding a view that is already attached throws, which is why the shown flag guards
            // this call.
            windowManager.addView(root, params);
            shown = true;
        }
    }


    public final void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        
        if (shown)
        {
            windowManager.updateViewLayout(root, buildLayoutParams());
        }
    }
    
    
    public final void moveToCorner()
    {
        gravity = Gravity.TOP | Gravity.RIGHT;
        
        if (shown)
        {
            windowManager.updateViewLayout(root, buildLayoutParams());
        }
    }
    
    
    public final void resetMargins()
    {
        // Sets both margins to 1% of the screen, which offsets the window from the corner chosen
        // by moveToCorner.
        horizontalMargin = verticalMargin = 0.01F;
        
        if (shown)
        {
            windowManager.updateViewLayout(root, buildLayoutParams());
        }
    }
    
    
    public final void hide()
    {
        if (shown)
        {
            shown = false;
            if (root != null) windowManager.removeView(root);
        }
    }


    /**
     * Визуализировать вьюху
     */
    public final void inflateThumbnail()
    {
        View view = inflater.inflate(R.layout.thumbnail_preview, null);
        // Removing the old children first means repeated calls replace the thumbnail instead of
        // stacking copies.
        root.removeAllViewsInLayout();
        root.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    /**
     * Установить ClickListener
     *
     * @param listener listener's
     */
    public final void setOnClickListener(final View.OnClickListener listener)
    {
        // A null listener also makes the root non-clickable, so taps on it stop doing anything.
        root.setClickable(listener != null);
        root.setOnClickListener(listener);
    }


    /**
     * Найти вьюху превью
     *
     * @return View с id image_preview или null
     */
    public final View findImageView()
    {
        // Returns null until inflateThumbnail has added the layout that holds this id.
        return root == null ? null : root.findViewById(R.id.image_preview);
    }
    
    
    public final Display getDisplay()
    {
        return windowManager.getDefaultDisplay();
    }
}
