/*
 * Reads a resource id from an attribute in the Android namespace, giving 0 for a null attribute
 * set or an absent attribute.
 */
package fennevio.lib.misc;

import android.util.AttributeSet;

public final class ResourceAttributes {

	public static int readResourceAttr(
			AttributeSet attributeSet, String propertyName) {
		if (attributeSet == null) {
			return 0;
		}
		return attributeSet
				.getAttributeResourceValue(
						"http://schemas.android.com/apk/res/android",
						propertyName, 0);
	}
}
