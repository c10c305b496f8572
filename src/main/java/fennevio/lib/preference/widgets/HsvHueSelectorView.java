/*
 * Draws a vertical hue spectrum with a white marker and turns touches into a hue from 0 to 360
 * degrees. setHue stores the hue and redraws. onTouchEvent sets the hue from the touch height,
 * then tells the listener, and getHue returns the stored value.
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
 * Vertical hue bar, hue 0 at the top to 360 at the bottom.
 */
public class HsvHueSelectorView extends View {

    private final Paint paint = new Paint();
    private float hue;
    private OnHueChangedListener listener;

    public HsvHueSelectorView( Context context, AttributeSet attrs ) {

        super( context, attrs );
    }

    public void setOnHueChangedListener( OnHueChangedListener listener ) {

        this.listener = listener;
    }

    public float getHue() {

        return hue;
    }

    public void setHue( float hue ) {

        this.hue = hue;
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas ) {

        // Seven stops at hues 0, 60 … 360 are spaced evenly because no positions are given; 360 is
        // red again, so both ends are red.
        final int[] colors = new int[7];
        for ( int i = 0; i < colors.length; i++ )
            colors[i] = Color.HSVToColor( new float[] { i * 60f, 1f, 1f } );

        paint.setShader( new LinearGradient( 0, 0, 0, getHeight(), colors, null, Shader.TileMode.CLAMP ) );
        canvas.drawRect( 0, 0, getWidth(), getHeight(), paint );
        paint.setShader( null );

        final float y = hue / 360f * getHeight();
        paint.setColor( Color.WHITE );
        canvas.drawRect( 0, y - 2, getWidth(), y + 2, paint );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {

        // A zero height would divide by zero; on a 180-pixel bar, a touch at y 45 gives hue 90.
        if ( getHeight() <= 0 ) return false;

        final float y = Math.max( 0, Math.min( event.getY(), getHeight() ) );
        setHue( y / getHeight() * 360f );

        if ( listener != null ) listener.onHueChanged( hue );

        return true;
    }
}
