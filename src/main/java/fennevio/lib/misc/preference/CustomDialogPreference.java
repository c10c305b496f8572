/*
 * A dialog preference that passes its newly bound dialog view to an optional DialogBinder, so
 * callers can fill in the view without subclassing. setBinder must be called before the dialog
 * opens for the binder to run.
 */
package fennevio.lib.misc.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class CustomDialogPreference extends DialogPreference
{
  /**
   * While this is null, the dialog view gets only the default binding.
   */
  private DialogBinder binder;

  @SuppressWarnings("unused")
  public CustomDialogPreference(final Context context, final AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public CustomDialogPreference(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onBindDialogView(final View view)
  {
    super.onBindDialogView(view);

    if (binder != null)
    {
      binder.bindDialog(this, view);
    }
  }

  public final void setBinder(final DialogBinder binder)
  {
    this.binder = binder;
  }
}
