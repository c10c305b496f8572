/*
 * Lets the user choose an ARGB color in a dialog and stores it as an int preference. Hue,
 * saturation/value and alpha widgets, plus a hex text field, all send their changes into setColor.
 * setColor records the working value in pickedColor and pushes it back to every view except the
 * one that made the change. The committed value lives in color and is replaced by pickedColor only
 * when the dialog closes with a positive result and the change listener accepts it. The preference
 * row then shows the committed color as a swatch.
 */
package fennevio.lib.preference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.misc.ResourceAttributes;
import fennevio.lib.preference.widgets.HsvAlphaSelectorView;
import fennevio.lib.preference.widgets.HsvColorValueView;
import fennevio.lib.preference.widgets.HsvHueSelectorView;
import fennevio.lib.preference.widgets.OnAlphaChangedListener;
import fennevio.lib.preference.widgets.OnSaturationValueChangedListener;
import fennevio.lib.preference.widgets.OnHueChangedListener;

public class ColorPickerPreference extends DialogPreference implements OnAlphaChangedListener, OnSaturationValueChangedListener, OnHueChangedListener, TextWatcher {

    /**
     * These dialog widgets stay null until onBindDialogView, so setColor checks each one before
     * using it.
     */
    private HsvAlphaSelectorView alphaSelector;
    private HsvColorValueView colorValueSelector;
    private HsvHueSelectorView hueSelector;

    private EditText hexField;

    /**
     * Committed value that is shown in the row and persisted; pickedColor holds the in-dialog edit
     * until the dialog is confirmed.
     */
    private int color = Color.BLACK;
    private View colorPreview; // color preview inside the dialog
    private int pickedColor = Color.BLACK;
    private int defaultColor = Color.BLACK;

    /**
     * When false, onBindDialogView hides the alpha selector; alpha can still be set through the
     * hex field.
     */
    private boolean alphaSliderEnabled = true;

    public ColorPickerPreference( Context context, AttributeSet attrs ) {

        super( context, attrs );

        initAttributes( context, attrs );
    }

    public ColorPickerPreference( Context context, AttributeSet attrs, int defStyle ) {

        super( context, attrs, defStyle );

        initAttributes( context, attrs );
    }

    /**
     * Reads the default color and the alpha-slider flag from XML attributes; when attrs is null
     * both keep their initial values, black and true.
     */
    private void initAttributes( Context context, AttributeSet attrs ) {

        // setup defaults
        setDialogLayoutResource( R.layout.preference_color_picker_dialog );
        setWidgetLayoutResource( R.layout.preference_color_picker_widget );
        setDialogTitle( "" );

        // get default color
        final String defValue = (attrs == null)
                ? null
                : attrs.getAttributeValue( "http://schemas.android.com/apk/res/android", "defaultValue" );

        if ( defValue != null ) {

            // A literal such as "#80FF0000" is parsed here to alpha 128, red 255, green 0, blue 0;
            // a malformed literal is logged and falls back to opaque black.
            if ( defValue.startsWith( "#" ) ) {

                try {
                    defaultColor = parseColor( defValue );
                }
                catch ( final NumberFormatException e ) {

                    Log.e( "ColorPickerPreference", "Color format error: " + defValue );
                    defaultColor = parseColor( "#FF000000" );
                }
            }
            else {

                // Any other value is looked up as a resource; a zero id leaves defaultColor
                // unchanged.
                final int colorValId = ResourceAttributes.readResourceAttr( attrs, "defaultValue" );

                if ( colorValId != 0 ) defaultColor = context.getResources().getInteger( colorValId );
            }
        }

        alphaSliderEnabled = (attrs == null)
                ? true
                : attrs.getAttributeBooleanValue( "http://schemas.android.com/apk/res/android", "alphaSlider", true );

        color = defaultColor;

        // No dialog views exist yet, so this call only seeds pickedColor.
        setColor( color, false, false, false );
    }

    @Override
    protected void onBindDialogView( View view ) {

        super.onBindDialogView( view );

        alphaSelector = (HsvAlphaSelectorView) view.findViewById( R.id.library_color_hsv_alpha );
        hueSelector = (HsvHueSelectorView) view.findViewById( R.id.library_color_hsv_hue );
        colorValueSelector = (HsvColorValueView) view.findViewById( R.id.library_color_hsv_value );
        colorPreview = view.findViewById( R.id.library_color_value );
        hexField = (EditText) view.findViewById( R.id.library_color_hex );

        alphaSelector.setOnAlphaChangedListener( this );
        hueSelector.setOnHueChangedListener( this );
        colorValueSelector.setOnSaturationValueChangedListener( this );

        if ( !alphaSliderEnabled ) alphaSelector.setVisibility( View.GONE );

        // Resets pickedColor to the committed color and fills every widget, so edits from a
        // cancelled dialog do not carry over.
        setColor( color, false, false, false );

        // Attached after the initial fill; onTextChanged also ignores programmatic updates through
        // updatingInternally.
        hexField.addTextChangedListener( this );
    }

    @Override
    protected void showDialog( Bundle state ) {

        super.showDialog( state );

        // Keeps the soft keyboard closed when the dialog opens, even though the dialog contains
        // the hex EditText.
        getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    }

    @Override
    protected void onBindView( View view ) {

        super.onBindView( view );

        final View colorValue = view.findViewById( R.id.library_color_value );
        final FrameLayout outerFrame = (FrameLayout) view.findViewById( R.id.library_widget_frame_outer );

        // An enabled row shows the committed color; a disabled row shows fixed dark grays whatever
        // the color is.
        if ( isEnabled() ) {

            colorValue.setBackgroundColor( color );
            outerFrame.setBackgroundColor( Color.rgb( 123, 123, 123 ) );
        }
        else {

            colorValue.setBackgroundColor( Color.argb( 255, 42, 45, 42 ) );
            outerFrame.setBackgroundColor( Color.rgb( 59, 59, 59 ) );
        }
    }

    @Override
    protected void onDialogClosed( boolean positiveResult ) {

        super.onDialogClosed( positiveResult );

        if ( positiveResult ) {

            // The listener may veto the change; then the committed color, the stored value and the
            // row swatch all stay as they were.
            if ( callChangeListener( pickedColor ) ) {

                color = pickedColor;

                if ( isPersistent() ) persistInt( color );

                // Triggers a rebind, so onBindView repaints the swatch with the new color.
                notifyChanged();
            }
        }
    }

    @Override
    public void setDefaultValue( final Object val ) {

        super.setDefaultValue( val );

        // A null default becomes 0, which is fully transparent black; any non-Integer value
        // throws.
        if ( val == null ) {

            defaultColor = 0;
        }
        else if ( val instanceof Integer ) {

            defaultColor = (Integer) val;
        }
        else {

            throw new ClassCastException( "default color must be color (integer)" );
        }
    }

    @Override
    protected void onSetInitialValue( final boolean restore, final Object defaultValue ) {

        int val = defaultColor;

        // A default passed in by the framework takes precedence over defaultColor; when restoring,
        // a persisted int wins over both.
        if ( defaultValue != null ) val = (Integer) defaultValue;

        color = restore ? getPersistedInt( val ) : val;
        setColor( color, false, false, false );
    }

    @Override
    public final void onSaturationValueChanged( float saturation, float value ) {

        final float[] hsv = new float[3];

        Color.colorToHSV( pickedColor, hsv );

        // Hue is taken from the hue selector rather than from pickedColor, because colorToHSV
        // returns hue 0 for grays, and a zero-saturation color would otherwise lose the chosen
        // hue.
        hsv[0] = hueSelector.getHue();
        hsv[1] = saturation;
        hsv[2] = value;

        // The saturation/value and hue widgets that produced this change are skipped, so they are
        // not reset while the user drags.
        setColor( Color.HSVToColor( Color.alpha( pickedColor ), hsv ), true, true, false );
    }

    @Override
    public final void onHueChanged( float hue ) {

        final float[] hsv = new float[3];

        Color.colorToHSV( pickedColor, hsv );

        hsv[0] = hue;

        setColor( Color.HSVToColor( Color.alpha( pickedColor ), hsv ), true, true, false );

        // setColor skipped the saturation/value field, so the field is given the new hue directly.
        colorValueSelector.setHue( hue );
    }

    @Override
    public final void onAlphaChanged( int alpha ) {

        final float[] hsv = new float[3];

        Color.colorToHSV( pickedColor, hsv );

        // Hue, saturation and value are kept from pickedColor and only alpha changes; setColor
        // still updates the alpha selector because that selector has no skip flag.
        setColor( Color.HSVToColor( alpha, hsv ), true, true, false );
    }

    @Override
    public void afterTextChanged( Editable s ) {

        // not implemented
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

        // not implemented
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) {

        // Ignores the text changes that setColor makes itself.
        if ( !updatingInternally ) {

            final String value = hexField.getText().toString();

            try {

                // skipHex keeps the field from being rewritten while the user types; a 6-digit
                // entry such as "#00FF00" becomes opaque, with alpha 255.
                setColor( parseColor( value ), false, false, true );
                hexField.setTextColor( Resources.getSystem().getColor( android.R.color.widget_edittext_dark ) );
            }
            catch ( final NumberFormatException e ) {

                // Incomplete or invalid input only turns the text red; pickedColor keeps its last
                // valid value.
                hexField.setTextColor( Color.RED );
            }
        }
    }

    /**
     * Set for the duration of setColor so onTextChanged can tell programmatic text updates apart
     * from typing.
     */
    private boolean updatingInternally = false;

    /**
     * Stores the working color and mirrors it into the dialog widgets, skipping those flagged as
     * the source of the change; before the dialog is bound every widget is null and only
     * pickedColor changes.
     */
    private void setColor( final int color, final boolean skipColor, final boolean skipHue, final boolean skipHex ) {

        pickedColor = color;

        final float[] hsv = new float[3];

        Color.colorToHSV( color, hsv );

        updatingInternally = true;

        if ( alphaSelector != null ) {

            alphaSelector.setColor( pickedColor );
            alphaSelector.setAlphaValue( Color.alpha( pickedColor ) );
        }

        if ( colorValueSelector != null && !skipColor ) colorValueSelector.setColor( hsv );

        if ( hueSelector != null && !skipHue ) hueSelector.setHue( hsv[0] );

        if ( hexField != null && !skipHex ) {

            // Writes #AARRGGBB in lowercase hex; for example alpha 255, red 10, green 0, blue 255
            // gives "#ff0a00ff".
            hexField.setText( "#" + zeroPad( Integer.toHexString( Color.alpha( pickedColor ) ) )
                                  + zeroPad( Integer.toHexString( Color.red( pickedColor ) ) )
                                  + zeroPad( Integer.toHexString( Color.green( pickedColor ) ) )
                                  + zeroPad( Integer.toHexString( Color.blue( pickedColor ) ) ) );
        }

        if ( colorPreview != null ) {

            colorPreview.setBackgroundColor( pickedColor );
        }

        updatingInternally = false;
    }

    /**
     * Integer.toHexString drops leading zeros, so "a" becomes "0a"; each input is one 0–255
     * component, which has at most two hex digits.
     */
    private static String zeroPad( final String s ) {

        return (s.length() == 1) ? ( "0" + s ) : s;
    }

    /**
     * Accepts AARRGGBB or RRGGBB with an optional # in front; every # in the string is removed,
     * not only a leading one.
     */
    private static int parseColor( final String colorString ) {

        int
                a = -1,
                r = -1,
                g = -1,
                b = -1;

        final String v = colorString.startsWith( "#" ) ? colorString.replace( "#", "" ) : colorString;

        if ( v.length() == 8 ) {

            a = Integer.parseInt( v.substring( 0, 2 ), 16 );
            r = Integer.parseInt( v.substring( 2, 4 ), 16 );
            g = Integer.parseInt( v.substring( 4, 6 ), 16 );
            b = Integer.parseInt( v.substring( 6, 8 ), 16 );
        }
        else if ( v.length() == 6 ) {

            r = Integer.parseInt( v.substring( 0, 2 ), 16 );
            g = Integer.parseInt( v.substring( 2, 4 ), 16 );
            b = Integer.parseInt( v.substring( 4, 6 ), 16 );
            a = 255;
        }

        // For any other length the components stay -1, so an input such as "#FFF" throws; parseInt
        // also throws on characters that are not hex digits.
        if ( a < 0 || r < 0 || g < 0 || b < 0 ) throw new NumberFormatException();

        return Color.argb( a, r, g, b );
    }

}
