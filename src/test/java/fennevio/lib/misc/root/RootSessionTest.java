package fennevio.lib.misc.root;

import static org.junit.Assert.*;

import fennevio.apps.screen.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The root shell, on the phone stand-in's su. */
@RunWith(RobolectricTestRunner.class)
public class RootSessionTest {
    @Before
    public void setUp() throws Exception {
        Phone.boot();
    }

    @Test
    public void commandsGiveTheirLinesAndExitCodes() {
        RootSession s = RootSession.create();
        assertTrue(s.isUsable());
        ExecResult r = s.exec2("echo a; echo b >&2; echo c");
        assertEquals(Arrays.asList("a", "c"), r.outputLines);
        assertEquals(Collections.singletonList("b"), r.errorLines);
        assertEquals(0, r.exitCode);
        // hasErrors is true when stderr has lines, even though the exit code is 0.
        assertTrue(r.hasErrors());

        r = s.exec2("echo; printf abc");
        // A bare echo yields an empty line, and output without a trailing newline still becomes a
        // line.
        assertEquals(Arrays.asList("", "abc"), r.outputLines);
        assertFalse(r.hasErrors());

        r = s.exec2("false");
        assertEquals(1, r.exitCode);
        assertTrue(r.hasErrors());

        // An empty command exits with 127 but leaves the session usable.
        assertEquals(127, s.exec2("").exitCode);
        assertTrue(s.isUsable());

        s.close();
        assertFalse(s.isUsable());
        r = s.exec2("echo 1");
        // After close, exec2 returns exit code -1 and no output instead of throwing.
        assertEquals(-1, r.exitCode);
        assertTrue(r.outputLines.isEmpty());
    }

    @Test
    public void anEndedShellBreaksTheSession() throws Exception {
        RootSession s = RootSession.create();
        ExecResult r = s.exec2("exit 3");
        assertTrue(r.broken);
        // stdout may close before the shell's exit is reaped: a later command finds it gone
        assertTrue(Phone.await(() -> s.exec2("echo 1").hasErrors() && !s.isUsable()));

        // an interrupt leaves the rest of the output unread: the run and the session break
        RootSession t = RootSession.create();
        Thread.currentThread().interrupt();
        r = t.exec2("echo 1");
        // The interrupt flag is still set when exec2 returns.
        assertTrue(Thread.interrupted());
        assertTrue(r.broken);
        assertFalse(t.isUsable());
        t.close();
    }

    @Test
    public void refusedRootGivesNoUsableSession() throws Exception {
        Phone.denyRoot(true);
        RootSession s = RootSession.create();
        assertFalse(s.isUsable());
        ExecResult r = s.exec2("echo 1");
        assertTrue(r.broken);
        assertTrue(r.hasErrors());
    }
}
