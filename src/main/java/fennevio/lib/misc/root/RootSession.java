/*
 * Keeps one long-lived root shell (su running sh) and runs commands in it one at a time through
 * its stdin, stdout and stderr pipes. create() starts the shell and runs a test command. Each
 * later command is followed by an echo of a marker, the exit status and the marker again, and
 * stdout is read up to that marker. Whatever stderr already holds is then drained. If the shell
 * exits, its output can't be parsed or a run is interrupted, the session stops being usable.
 * close() sends exit and then frees the process and all streams.
 */
package fennevio.lib.misc.root;

import fennevio.lib.log.Logger;
import fennevio.lib.misc.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class RootSession
{

  private Process            process;
  /**
   * Becomes non-null only once the shell process has exited; any non-null value makes isUsable
   * false.
   */
  private Integer            exitCode;
  /**
   * Set when su could not be started.
   */
  private boolean            noRoot;
  /**
   * Set when the test command fails or a command is interrupted while its output is being read.
   */
  private boolean            broken;

  private OutputStreamWriter stdinWriter;
  private BufferedWriter     stdinBufferedWriter;

  private InputStreamReader  stdoutStreamReader;
  private BufferedReader     stdoutReader;

  private InputStreamReader  stderrStreamReader;
  private BufferedReader     stderrReader;

  // we may read one character too much while reading lines
  private int                pendingChar = -1;

  /**
   * Instances come only from create(), which wires up the process and its streams.
   */
  private RootSession()
  {

  }

  private static boolean isLineBreak(final int c)
  {
    return (c == '\r') || (c == '\n');
  }

  /**
   * Reads one stderr line without blocking and returns null only when no character at all was
   * available. CR, LF, CRLF and LFCR each end a line. When the same break appears twice, as in
   * LFLF, the line ends and the second break is kept in pendingChar, so the next call returns an
   * empty line.
   */
  private String readLine(final BufferedReader in) throws IOException
  {
    int c;

    final StringBuilder result = new StringBuilder();
    boolean found = false;
    int last = -1;

    // A character carried over from the previous call opens this line, and a carried-over break
    // yields an empty line.
    if (pendingChar >= 0)
    {
      last = pendingChar;
      if (!isLineBreak(pendingChar))
      {
        result.append((char) pendingChar);
      }

      pendingChar = -1;
      found = true;
    }

    // ready() keeps the read from blocking, so only data the shell has already written is taken.
    while (in.ready() && (c = in.read()) >= 0)
    {
      if (isLineBreak(c))
      {
        if (!isLineBreak(last))
        {
          found = true;
          last = c;
          // keep reading to swallow the second half of a two-character line break
          continue;
        }
        else
        {
          found = true;
          // Example: for "ab\n\ncd" this call returns "ab" and keeps the second LF for the next
          // call.
          if (last == c)
          {
            pendingChar = c;
          }
        }
        break;
      }

      if (!isLineBreak(last))
      {
        result.append((char) c);
        found = true;
        last = c;
      }
      else
      {
        // A character right after a break belongs to the next line, so it is held back.
        found = true;
        pendingChar = c;
        break;
      }
    }

    return found ? result.toString() : null;
  }

  /**
   * Writes the command, reads stdout up to the marker line, then drains stderr. After a failed
   * write it skips reading and waits for the shell to end instead.
   */
  @NotNull
  private ExecResult execInternal(final String command)
  {
    final ExecResult ret = new ExecResult(command);

    try
    {
      boolean success = true;
      {
        try
        {
          stdinBufferedWriter.write(command);
          // The marker, the exit status $? and the marker again are printed on one line. When the
          // command's output lacks a trailing newline, they land on its last line, so the end is
          // searched for rather than matched as a whole line.
          stdinBufferedWriter.write("; echo AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP$?AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP");
          stdinBufferedWriter.write("\n");
          stdinBufferedWriter.flush();

        }
        catch (final IOException ex)
        {
          success = false;
          Logger.logException("[RootSession.execInternal] write error", ex);
        }
      }

      if (success)
      {
        boolean stdoutFinished = false;
        // readLine blocks until the shell writes a full line; if stdout closes, it returns null
        // and the loop ends without an exit code.
        while (!stdoutFinished)
        {
          String line = stdoutReader.readLine();
          if (line != null)
          {
            stdoutFinished = line.endsWith("AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP");
            if (stdoutFinished)
            {
              final String fullLine = line;
              // Example: "doneMARKER0MARKER" (MARKER standing for the signature) loses its end
              // marker, and the steps below give exit code 0 and the output line "done".
              line = line.substring(0, line.length() - "AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP".length());

              // take out retcode
              {
                int pos;
                // Scans back over digits and minus signs to split off the status; if there are
                // none, the empty string fails to parse and exitCode becomes -1.
                for (pos = line.length() - 1; pos >= 0; pos--)
                {
                  final char c = line.charAt(pos);
                  if (!Character.isDigit(c) && (c != '-'))
                  {
                    break;
                  }
                }

                final String retCodeString = line.substring(pos + 1);
                line = line.substring(0, pos + 1);

                try
                {
                  ret.exitCode = Integer.parseInt(retCodeString);
                }
                catch (final NumberFormatException ex2)
                {
                  Logger.logException("[RootSession.execInternal] retCode error", ex2);
                  ret.exitCode = -1;
                }
              }

              final boolean signatureFound = line.endsWith("AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP");
              if (signatureFound)
              {
                line = line.substring(0, line.length() - "AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP".length());
                // Text before the begin marker is the command's last output without a trailing
                // newline, and it is kept only if non-empty.
                if (StringUtils.isEmpty(line))
                {
                  line = null;
                }
              }
              else
              {
                Logger.error("[RootSession.execInternal] signature begin not found, '%s'", fullLine);
                line = null;
              }
            }

            if (line != null)
            {
              Logger.error("[RootSession.execInternal][stdout]: %s", line);
              ret.outputLines.add(line);

              // The interrupt is checked only after an output line is stored, and
              // Thread.interrupted() clears the flag, so it is set again for the caller.
              if (Thread.interrupted())
              {
                Logger.error("[RootSession.execInternal]: we got interrupted.");
                // The rest of the output is left unread, so the session can't run another command.
                Thread.currentThread().interrupt();
                broken = true;
                ret.broken = true;
                return ret;
              }
            }
          }
          else
          {
            break;
          }
        }

        // Read stderr output
        while (true)
        {
          // Stderr is read only after stdout has reached the marker and only while data is ready;
          // error text that has not arrived yet is not waited for.
          final String error = readLine(stderrReader);
          if (error == null)
          {
            break;
          }
          else
          {
            Logger.error("[RootSession.execInternal][stderr]: %s", error);
            ret.errorLines.add(error);
          }
        }
      }

      Logger.error("[RootSession.execInternal]: returned value: %d", ret.exitCode);

      // exitValue() throws IllegalThreadStateException while the shell still runs, which leaves
      // retValue null.
      Integer retValue = null;
      try
      {
        // After a failed write, the code waits for the shell to end so that its exit value can be
        // read.
        if (!success)
        {
          try
          {
            process.waitFor();
          }
          catch (final InterruptedException ex)
          {

          }
        }
        retValue = process.exitValue();
      }
      catch (final IllegalThreadStateException ex)
      {

      }

      // Once the shell has exited, its value is kept in the session, which makes it unusable. The
      // result is marked broken if that value is nonzero or if no exit status was parsed.
      if ((retValue != null) || (ret.exitCode == -1))
      {
        this.exitCode = retValue;

        Logger.error("[RootSession.execInternal] shell exit = %s", retValue);
        if (((retValue != null) && (retValue != 0)) || (ret.exitCode == -1))
        {
          ret.broken = true;
        }
      }
    }
    catch (final IOException ex)
    {
      Logger.logException("[RootSession.execInternal]: IOException", ex);
      ret.broken = true;
    }
    finally
    {
      Logger.error("[RootSession.execInternal]: done.");
    }

    return ret;
  }

  /**
   * Destroys the shell first, then closes the writers and readers. If a close throws, the
   * remaining closes are skipped, but every field is still nulled in finally, so isUsable returns
   * false afterwards.
   */
  private void closeResources()
  {
    try
    {
      if (process != null)
      {
        process.destroy();
      }

      if (stdinBufferedWriter != null)
      {
        stdinBufferedWriter.close();
      }

      if (stdinWriter != null)
      {
        stdinWriter.close();
      }

      if (stdoutReader != null)
      {
        stdoutReader.close();
      }

      if (stdoutStreamReader != null)
      {
        stdoutStreamReader.close();
      }

      if (stderrReader != null)
      {
        stderrReader.close();
      }

      if (stderrStreamReader != null)
      {
        stderrStreamReader.close();
      }

    }
    catch (final IOException ex)
    {
      Logger.logException("[RootSession.closeResources]", ex);
    }
    finally
    {
      process = null;
      stdinBufferedWriter = null;
      stdinWriter = null;
      stdoutReader = null;
      stdoutStreamReader = null;
      stderrReader = null;
      stderrStreamReader = null;
    }
  }

  /**
   * Returns a session on every path and never throws for a missing su. noRoot is set when su
   * cannot be started, and broken when the test command fails or the shell has already exited, so
   * callers should check isUsable.
   */
  public static RootSession create()
  {
    final RootSession session = new RootSession();

    Process newProcess = null;
    try
    {
      Logger.error("[RootSession.create]");
      newProcess = Runtime.getRuntime().exec(new String[] {
          "su", "-c", "sh"
          });
    }
    catch (final IOException ex)
    {
      Logger.logException("[RootSession.create]: failed getting runtime", ex);
      session.noRoot = true;
      return session;
    }

    if (newProcess != null)
    {
      session.process = newProcess;

      session.stdinWriter = new OutputStreamWriter(session.process.getOutputStream());
      session.stdinBufferedWriter = new BufferedWriter(session.stdinWriter,
          1024);

      session.stdoutStreamReader = new InputStreamReader(session.process.getInputStream());
      session.stdoutReader = new BufferedReader(session.stdoutStreamReader,
          1024);

      session.stderrStreamReader = new InputStreamReader(session.process.getErrorStream());
      session.stderrReader = new BufferedReader(session.stderrStreamReader,
          1024);

      // Let's test if we are good to go:
      final ExecResult testResult = session.execInternal("echo 1");
      if ((session.exitCode != null) || testResult.broken)
      {
        session.broken = true;
        session.closeResources();
      }
    }
    else
    {
      Logger.error("[RootSession.create]: error! we don't have root.");
      session.noRoot = true;
    }

    return session;
  }

  /**
   * Runs the command only on a usable session with a non-empty command. Otherwise it returns an
   * unexecuted result that copies the session's broken and noRoot flags, with exit code 127 for a
   * null or empty command.
   */
  @NotNull
  public final ExecResult exec2(final String command)
  {
    ExecResult ret;
    if (isUsable() && !StringUtils.isEmpty(command))
    {
      ret = execInternal(command);
    }
    else
    {
      ret = new ExecResult(command);
      ret.broken = broken;
      ret.noRoot = noRoot;

      if (StringUtils.isEmpty(command))
      {
        ret.exitCode = 127;
      }
    }

    return ret;
  }

  /**
   * Asks a usable shell to exit before freeing the process and streams; an unusable session is
   * only freed.
   */
  public final void close()
  {
    if (isUsable())
    {
      execInternal("exit");
    }

    closeResources();
  }

  /**
   * True only while root was obtained, nothing broke, the process is held and the shell has not
   * exited.
   */
  public final boolean isUsable()
  {
    return (!broken && !noRoot) && (process != null) && (exitCode == null);
  }
}
