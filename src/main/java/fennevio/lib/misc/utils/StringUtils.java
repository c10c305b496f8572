/*
 * String helpers: a null-or-empty test and two case-insensitive patterns for pro and lite tags.
 */
package fennevio.lib.misc.utils;

import org.jetbrains.annotations.Nullable;

import java.util.regex.Pattern;

public final class StringUtils
{
  public static boolean isEmpty(@Nullable final CharSequence s)
  {
    return (s == null) || (s.length() == 0);
  }

  /**
   * DOTALL lets tag content span lines, and the lazy group stops at the first closing tag.
   */
  private static final Pattern proTagPattern  = Pattern.compile("<pro>(.*?)</pro>",
                                                  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  private static final Pattern liteTagPattern = Pattern.compile("<lite>(.*?)</lite>",
                                                  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
}
