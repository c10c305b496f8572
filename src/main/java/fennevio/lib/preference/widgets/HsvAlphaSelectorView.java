/*
 * Draws a vertical alpha bar of the current colour and turns touches into an alpha from 0 to 255.
 * setColor and setAlphaValue store state and redraw, and onDraw paints the gradient and a white
 * marker from that state. onTouchEvent maps the touch height to an alpha, stores it and then
 * passes it to the listener.
 */
package fennevio.lib.preference.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical alpha bar of the current colour, opaque (255) at the top to transparent (0) at the
 * bottom.
 */
public class HsvAlphaSelectorView extends View {

    private final Paint paint = new Paint();
    private int color = Color.BLACK;
    private int alpha = 255;
    private OnAlphaChangedListener listener;

    public HsvAlphaSelectorView( Context context, AttributeSet attrs ) {

        super( context, attrs );
    }

    public void setOnAlphaChangedListener( OnAlphaChangedListener listener ) {

        this.listener = listener;
    }

    public void setColor( int color ) {

        this.color = color;
        invalidate();
    }

    public void setAlphaValue( int alpha ) {

        this.alpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas ) {

        // The colour's own alpha is ignored: the top is forced opaque and the bottom keeps the
        // same RGB at alpha 0.
        final int opaque = color | 0xFF000000;
        paint.setShader( new LinearGradient( 0, 0, 0, getHeight(), opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP ) );
        canvas.drawRect( 0, 0, getWidth(), getHeight(), paint );
        // The Paint is shared, so clearing the shader lets the marker draw in plain white.
        paint.setShader( null );

        // Alpha 255 puts the 4-pixel marker at the top and 0 at the bottom.
        final float y = ( 255 - alpha ) / 255f * getHeight();
        paint.setColor( Color.WHITE );
        canvas.drawRect( 0, y - 2, getWidth(), y + 2, paint );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {

        if ( getHeight() <= 0 ) return false;

        // Touches are clamped to the bar: on a 200-pixel bar, y 50 gives round(255 - 63.75) = 191.
        final float y = Math.max( 0, Math.min( event.getY(), getHeight() ) );
        setAlphaValue( Math.round( 255 - y / getHeight() * 255 ) );

        if ( listener != null ) listener.onAlphaChanged( alpha );

        return true;
    }
}
