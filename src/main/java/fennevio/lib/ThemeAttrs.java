package fennevio.lib;

public final class ThemeAttrs
{
    /**
     * Five attribute ids stored as int literals, in a fixed order.
     */
    public static final int[] attrIds =
            { 2130771968, 2130771969, 2130771970, 2130771971, 2130771972 };
}
