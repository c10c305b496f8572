/*
 * Opens the market app page for the chosen promotion's package when the dialog's positive button
 * is pressed.
 */
package fennevio.apps.screen;

import android.content.DialogInterface;

import fennevio.lib.misc.utils.IntentUtils;

final class PromoClickListener implements DialogInterface.OnClickListener {
	final PromoInfo promo;

	PromoClickListener(final PromoInfo promo) {
		super();
		this.promo = promo;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		IntentUtils.showMarketApp(promo.packageName);
	}
}
