/*
 * Holds the outcome of one root shell command: its stdout and stderr lines, its exit code, and
 * flags for a missing root shell or a broken session.
 */
package fennevio.lib.misc.root;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class ExecResult
{
  public boolean               broken      =    false;
  public boolean               noRoot      =    false;
  /**
   * A value of -1 means no exit status was parsed from the output.
   */
  public int                   exitCode    =      -1;

  @NotNull
  public final String          command;

  @NotNull
  public final List<String>    outputLines;

  @NotNull
  public final List<String>    errorLines;

  public ExecResult(final String command)
  {
    this.command = command;
    outputLines = new ArrayList<String>();
    errorLines = new ArrayList<String>();
  }

  /**
   * Example: exit code 0 with one stderr line of only spaces gives false, while exit code 1 gives
   * true whatever the lines hold.
   */
  public final boolean hasErrors()
  {
    // a failed run counts as an error, and so does
    // any non-blank stderr line of an otherwise clean run

    boolean clean = !noRoot && !broken && (exitCode == 0);
    if (clean)
    {
      for (final String line : errorLines)
      {
        if ((line != null) && (line.trim().length() > 0))
        {
          clean = false;
          break;
        }
      }
    }

    return !clean;
  }

}
