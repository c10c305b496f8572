/*
 * Draws the saturation/value square for the stored hue and turns touches into saturation and
 * value, each 0 to 1. setColor takes all three HSV parts, while setHue changes only the hue and
 * leaves the marker where it was. onTouchEvent updates saturation and value, redraws and reports
 * both to the listener.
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
 * Saturation/value panel of one hue: saturation 0 to 1 from left to right, value 1 to 0 from top
 * to bottom.
 */
public class HsvColorValueView extends View {

    private final Paint paint = new Paint();
    private float hue;
    private float saturation;
    private float value;
    private OnSaturationValueChangedListener listener;

    public HsvColorValueView( Context context, AttributeSet attrs ) {

        super( context, attrs );
    }

    public void setOnSaturationValueChangedListener( OnSaturationValueChangedListener listener ) {

        this.listener = listener;
    }

    public void setColor( float[] hsv ) {

        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        invalidate();
    }

    public void setHue( float hue ) {

        this.hue = hue;
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas ) {

        final int w = getWidth(), h = getHeight();

        // White to the pure hue across, then transparent to black downwards on top of it, so the
        // top-right corner is the full colour and the bottom row is black.
        paint.setShader( new LinearGradient( 0, 0, w, 0, Color.WHITE, Color.HSVToColor( new float[] { hue, 1f, 1f } ), Shader.TileMode.CLAMP ) );
        canvas.drawRect( 0, 0, w, h, paint );
        paint.setShader( new LinearGradient( 0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP ) );
        canvas.drawRect( 0, 0, w, h, paint );
        paint.setShader( null );

        paint.setStyle( Paint.Style.STROKE );
        // The ring is black over light areas and white over dark ones, switching at value 0.5.
        paint.setColor( value > 0.5f ? Color.BLACK : Color.WHITE );
        canvas.drawCircle( saturation * w, ( 1 - value ) * h, 6, paint );
        // The Paint is reused on every draw, so the fill style is put back after the stroked ring.
        paint.setStyle( Paint.Style.FILL );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {

        if ( getWidth() <= 0 || getHeight() <= 0 ) return false;

        // Touches are clamped to the view: on a 100×200 view, a touch at (25, 50) gives saturation
        // 0.25 and value 0.75.
        saturation = Math.max( 0, Math.min( event.getX(), getWidth() ) ) / getWidth();
        value = 1 - Math.max( 0, Math.min( event.getY(), getHeight() ) ) / getHeight();
        invalidate();

        if ( listener != null ) listener.onSaturationValueChanged( saturation, value );

        return true;
    }
}
