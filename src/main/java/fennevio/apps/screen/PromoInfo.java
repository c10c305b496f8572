/*
 * Immutable triple of a package name and two resource ids, set once by the constructor.
 */
package fennevio.apps.screen;

/**
 * One promoted app: its package, icon and message.
 */
final class PromoInfo {
	final String packageName;
	final int iconRes;
	final int messageRes;

	PromoInfo(final String packageName, final int iconRes, final int messageRes) {
		this.packageName = packageName;
		this.iconRes = iconRes;
		this.messageRes = messageRes;
	}
}
