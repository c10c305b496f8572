/*
 * Builds and shows an alert dialog that advertises one entry picked at random from a fixed list.
 * Each entry supplies an icon, a message and a package name. The positive button opens the market
 * page through PromoClickListener, while the negative button just closes the dialog.
 */
package fennevio.apps.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fennevio.apps.screen.pro1.R;

import java.util.Random;

public final class PromoDialog {
	
	// must have 1 item at least
	private static final PromoInfo[] PROMOS = {
			new PromoInfo("fennevio.apps.moogly.lite",
					R.drawable.promo_ic_moogly, R.string.promo_msg_moogly),
			new PromoInfo("fennevio.apps.rootcallblocker.beta",
					R.drawable.promo_ic_rcb, R.string.promo_msg_rcb) };


	public static void showPromo(final Activity activity) {
		// nextInt needs a positive bound; an empty array would make it throw
		// IllegalArgumentException.
		PromoInfo promoInfo = PROMOS[new Random().nextInt(PROMOS.length)];

		// Inflated with no parent because the AlertDialog attaches the view itself through
		// setView.
		final View contView = LayoutInflater.from(activity).inflate(
				R.layout.promo_dialog, null, false);
		((ImageView) contView.findViewById(R.id.promo_icon))
				.setImageResource(promoInfo.iconRes);
		((TextView) contView.findViewById(R.id.promo_message))
				.setText(promoInfo.messageRes);
		
		DialogInterface.OnClickListener okClick = new PromoClickListener(promoInfo);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name).setView(contView)
				.setPositiveButton(R.string.yes_please, okClick)
				.setNegativeButton(R.string.no_thanks, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
}
