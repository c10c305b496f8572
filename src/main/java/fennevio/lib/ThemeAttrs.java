package fennevio.lib;

import fennevio.apps.screen.pro1.R;

public final class ThemeAttrs
{
    /**
     * The slider's five attribute ids, in a fixed order.
     */
    public static final int[] attrIds =
            { R.attr.defaultValue, R.attr.minValue, R.attr.maxValue, R.attr.prefix, R.attr.suffix };
}
