/*
 * Edits an integer preference between a minimum and a maximum through a dialog with a seek bar, a
 * text field and a reset button. currentValue is the committed value, shown in the preference row
 * with an optional prefix and suffix. pendingValue collects edits from the seek bar, the text
 * field and reset while the dialog is open. onDialogClosed copies pendingValue into currentValue,
 * and persists it, only when the dialog is confirmed and the change listener accepts it. The seek
 * bar counts in units of step above minValue: value = step × progress + minValue.
 */
package fennevio.lib.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;
import fennevio.lib.ThemeAttrs;
import fennevio.lib.misc.ResourceAttributes;

public class SliderPreference extends DialogPreference implements View.OnClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener {

    private EditText editText;
    private SeekBar seekBar;

    private int currentValue;
    /**
     * Edit in progress; it becomes currentValue only when the dialog closes with a confirmed
     * result.
     */
    private int pendingValue;

    private int minValue, maxValue, defaultValue, step;
    private String prefix, suffix;

    public SliderPreference( Context context, AttributeSet attrs ) {

        super( context, attrs );

        initAttributes( context, attrs );
    }

    public SliderPreference( Context context, AttributeSet attrs, int defStyle ) {

        super( context, attrs, defStyle );

        initAttributes( context, attrs );
    }

    private void initAttributes( Context context, AttributeSet attrs ) {

        // setup defaults
        setDialogLayoutResource( R.layout.preference_slider_dialog );
        setWidgetLayoutResource( R.layout.preference_slider_widget );
        // No setter in this class changes step, so progress always equals value minus minValue.
        step = 1;

        int defDefault = 100;

        // A resource reference given for defaultValue wins over a plain integer attribute; with
        // neither one, defDefault stays 100.
        final int defaultValueResId = ResourceAttributes.readResourceAttr( attrs, "defaultValue" );

        if ( defaultValueResId != 0 ) defDefault = context.getResources().getInteger( defaultValueResId );
        else if ( attrs != null )
            defDefault = attrs.getAttributeIntValue( "http://schemas.android.com/apk/res/android", "defaultValue", 100 );

        // Styled attributes are read by index: 0 overrides the default computed above, 1 and 2
        // give min and max (0 and 199 when absent), and 3 and 4 give the optional prefix and
        // suffix.
        final TypedArray a = context.obtainStyledAttributes( attrs, ThemeAttrs.attrIds );

        defaultValue = a.getInteger( 0, defDefault );
        minValue = a.getInteger( 1, 0 );
        maxValue = a.getInteger( 2, 199 );
        prefix = a.getString( 3 );
        suffix = a.getString( 4 );
        a.recycle();

        currentValue = pendingValue = defaultValue;
    }

    @Override
    protected void showDialog( Bundle state ) {

        super.showDialog( state );

        // Keeps the soft keyboard closed when the dialog opens, even though the dialog contains an
        // EditText.
        getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    }

    @Override
    public void setDefaultValue( final Object val ) {

        super.setDefaultValue( val );

        // A null default becomes 0; a value that is not an Integer throws.
        if ( val == null ) {

            defaultValue = 0;
        }
        else if ( val instanceof Integer ) {

            defaultValue = (Integer) val;
        }
        else {

            throw new ClassCastException( "default value must be integer" );
        }
    }

    @Override
    protected void onSetInitialValue( final boolean restore, final Object defaultValue ) {

        int val = this.defaultValue;
        // A default supplied by the framework overrides the attribute default, and when restoring,
        // a persisted value overrides both.
        if ( defaultValue != null ) val = (Integer) defaultValue;
        if ( restore ) val = getPersistedInt( val );

        currentValue = pendingValue = val;
    }

    @Override
    protected void onBindView( View view ) {

        super.onBindView( view );

        // The row text is prefix, committed value, then suffix; for example no prefix, value 50
        // and suffix "%" give "50%".
        final TextView tv = (TextView) view.findViewById( R.id.library_widget_value );

        final StringBuilder b = new StringBuilder();

        if ( prefix != null ) b.append( prefix );

        b.append( currentValue );

        if ( suffix != null ) b.append( suffix );

        tv.setText( b.toString() );
    }

    @Override
    protected void onBindDialogView( View view ) {

        super.onBindDialogView( view );

        // Each dialog starts from the committed value; an edit left by a cancelled one is dropped.
        pendingValue = currentValue;
        seekBar = (SeekBar) view.findViewById( R.id.library_seek_value );
        // With min 0, max 199 and step 1 the bar spans 0 to 199, and the value 50 maps to progress
        // 50.
        seekBar.setMax( (maxValue - minValue) / step );
        seekBar.setProgress( (currentValue - minValue) / step );
        seekBar.setOnSeekBarChangeListener( this );

        editText = (EditText) view.findViewById( R.id.library_edit_value );
        editText.setText( Integer.toString( currentValue ) );
        // The key listener parses the field again on every key event, not only on Enter.
        editText.setOnKeyListener( this );

        final TextView prefixTv = (TextView) view.findViewById( R.id.library_widget_prefix );
        if ( prefix == null ) prefixTv.setVisibility( View.GONE );
        else prefixTv.setText( prefix );

        final TextView suffixTv = (TextView) view.findViewById( R.id.library_widget_suffix );
        if ( suffix == null ) suffixTv.setVisibility( View.GONE );
        else suffixTv.setText( suffix );

        view.findViewById( R.id.library_btn_reset ).setOnClickListener( this );
    }

    @Override
    protected void onDialogClosed( boolean positiveResult ) {

        super.onDialogClosed( positiveResult );

        if ( positiveResult ) {

            // If the listener vetoes the change, currentValue and storage are left untouched.
            if ( callChangeListener( pendingValue ) ) {

                currentValue = pendingValue;

                if ( isPersistent() ) persistInt( currentValue );

                // Triggers a rebind so the row text shows the new value.
                notifyChanged();
            }
        }
    }

    /**
     * Takes effect at the next dialog bind, where the seek bar range is worked out again;
     * currentValue is not clamped.
     */
    public final void setMinValue( final int minVal ) {

        minValue = minVal;
    }

    public final void setMaxValue( final int maxVal ) {

        maxValue = maxVal;
    }


    @Override
    public boolean onKey( final View v, final int keyCode, final KeyEvent event ) {

        switch ( v.getId() ) {

            case R.id.library_edit_value:

                try {

                    // Typed input is clamped into minValue..maxValue, so 250 with max 199 becomes
                    // 199, but the field text itself is not rewritten. Text that does not parse,
                    // such as an empty field, leaves pendingValue and the bar unchanged.
                    pendingValue = Integer.parseInt( editText.getText().toString() );

                    if ( pendingValue < minValue ) pendingValue = minValue;
                    if ( pendingValue > maxValue ) pendingValue = maxValue;

                    seekBar.setProgress( ( pendingValue - minValue ) / step );
                }
                catch ( final NumberFormatException e ) {
                }
                break;
        }

        // Returning false lets the EditText still handle the key in the normal way.
        return false;
    }

    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {

        // Only user drags update the value and the text; setProgress calls from onKey and onClick
        // arrive with fromUser false, so they do not overwrite a typed value.
        if ( fromUser && editText != null ) {

            // For example minValue 10, step 1 and progress 5 give 15.
            pendingValue = step * progress + minValue;
            editText.setText( Integer.toString( pendingValue ) );
        }
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar ) {
    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar ) {
    }

    @Override
    public void onClick( View v ) {

        switch ( v.getId() ) {

            case R.id.library_btn_reset:

                // Goes back to defaultValue without committing it; the change still needs a
                // confirmed close.
                pendingValue = defaultValue;
                seekBar.setProgress( ( pendingValue - minValue ) / step );
                editText.setText( Integer.toString( pendingValue ) );
                break;
        }
    }

}
