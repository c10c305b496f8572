package fennevio.apps.screen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Test helper: drives the phone stand-in of stubs/phone and resets the app's process state. */
public final class Phone {
    /**
     * Read once at class load. If PHONE_DIR is unset, getenv gives null and the File constructor
     * throws, so every test using Phone fails.
     */
    public static final File DIR = new File(System.getenv("PHONE_DIR"));

    /** A freshly booted phone, and a fresh app process. */
    public static void boot() throws Exception {
        sh("boot");
        if (ShoterService.shell != null) ShoterService.shell.close();
        ShoterService.shell = null;
        set(AppSettings.class, "instance", null);
        set(ShoterService.class, "rootChecked", false);
        // the crash handler keeps the first Application it is given, as in a real process
        Class<?> crashHandler = Class.forName("fennevio.lib.log.CrashHandler");
        set(crashHandler, "appContext", null);
        set(crashHandler, "crashing", false);
        set(crashHandler, "notificationManager", null);
        fennevio.lib.log.Logger.init(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a static field, private or not. The field must be declared on c itself, else
     * getDeclaredField throws.
     */
    static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void denyRoot(boolean deny) throws IOException {
        File f = new File(DIR, "su.deny");
        if (deny) f.createNewFile(); else f.delete();
        // A shell that is already open was opened under the old setting, so it is closed.
        if (ShoterService.shell != null) ShoterService.shell.close();
    }

    public static String sh(String command) throws Exception {
        // Stderr is merged into stdout, and all output is read before waitFor, so a full pipe
        // can't stall the child. The exit code is discarded and the output trimmed.
        Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** Version 1 dump of 32-bit pixels (ARGB ints), stored R, G, B, A as a phone's RGBA_8888. */
    public static void dump32(int width, int height, int[] argb) throws IOException {
        // The header is 13 ints (52 bytes): version, bits per pixel, pixel byte count, width and
        // height, then eight fixed ints.
        ByteBuffer b = ByteBuffer.allocate(52 + argb.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(32).putInt(argb.length * 4).putInt(width).putInt(height);
        b.putInt(0).putInt(8).putInt(16).putInt(8).putInt(8).putInt(8).putInt(24).putInt(8);
        // Swaps red and blue, so 0xFF102030 becomes 0xFF302010. Written little-endian, that is
        // bytes 10 20 30 FF, which is R, G, B, A.
        for (int c : argb) b.putInt(((c >>> 16) & 0xFF) | (c & 0xFF00) | ((c & 0xFF) << 16) | (c & 0xFF000000));
        Files.write(new File(DIR, "framebuffer").toPath(), b.array());
    }

    /** Version 16 dump of RGB565 pixels. */
    public static void dump16(int width, int height, short[] rgb565) throws IOException {
        // The header is 4 ints (16 bytes): version, pixel byte count, width and height; no other
        // fields follow.
        ByteBuffer b = ByteBuffer.allocate(16 + rgb565.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(16).putInt(rgb565.length * 2).putInt(width).putInt(height);
        for (short c : rgb565) b.putShort(c);
        Files.write(new File(DIR, "framebuffer").toPath(), b.array());
    }

    /** Runs the main looper until the condition holds or 20 s pass. */
    public static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so posted work has run when the condition is
            // tested. It is tested every 20 ms, and false is returned after 20000 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
