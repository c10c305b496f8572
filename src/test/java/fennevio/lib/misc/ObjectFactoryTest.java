/*
 * Tests ObjectFactory's global class mapping and its main-thread delay queue. The first test moves
 * one interface through several implementations, each built a different way, and checks when a
 * built object is reused. The second steps Robolectric's main looper clock to see when a delayed
 * runnable fires. The mapping is static, so each mapClass call replaces the previous one for
 * Contract.
 */
package fennevio.lib.misc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The ObjectFactory. */
@RunWith(RobolectricTestRunner.class)
public class ObjectFactoryTest {
    public interface Contract {}

    static class ByContext implements Contract {
        final Context context;
        ByContext(Context context) { this.context = context; }
    }

    static class ByFactory implements Contract {
        final Context context;
        /**
         * The private two-argument constructor leaves createInstance as the only way in, so the
         * factory must build this class through the static method.
         */
        private ByFactory(Context context, int unused) { this.context = context; }
        static ByFactory createInstance(Context context) { return new ByFactory(context, 0); }
    }

    static class ByDefault implements Contract {}

    static class Uncreatable implements Contract {
        /**
         * No constructor here takes a Context or nothing, so creating this class must fail.
         */
        Uncreatable(String unused) {}
    }

    @Test
    public void mappedClassesAreCreatedOnceEachWay() {
        Context app = RuntimeEnvironment.getApplication();
        ObjectFactory.mapClass(Contract.class, ByContext.class);
        Contract first = ObjectFactory.create(Contract.class);
        assertSame(app, ((ByContext) first).context);
        // instantiate with a null argument returns the object that create built, so the first
        // build is kept for the current mapping.
        assertSame(first, ObjectFactory.instantiate(Contract.class, null));

        ObjectFactory.mapClass(Contract.class, ByFactory.class);
        assertSame(app, ((ByFactory) ObjectFactory.create(Contract.class)).context);
        ObjectFactory.mapClass(Contract.class, ByDefault.class);
        assertTrue(ObjectFactory.create(Contract.class) instanceof ByDefault);
        // remapping to the first class again builds it anew
        ObjectFactory.mapClass(Contract.class, ByContext.class);
        assertNotSame(first, ObjectFactory.create(Contract.class));

        ObjectFactory.mapClass(Contract.class, Uncreatable.class);
        // A class the factory cannot build surfaces as InstantiationError, an unchecked error.
        assertThrows(InstantiationError.class, () -> ObjectFactory.create(Contract.class));
    }

    @Test
    public void delayedRunnablesRunAfterFiveSecondsOnTheMainThreadUnlessCancelled() {
        final Thread[] ranOn = new Thread[1];
        Runnable r = () -> ranOn[0] = Thread.currentThread();
        ObjectFactory.runDelayed(r);
        // At 4999 ms the runnable must not have run yet; the next 1 ms reaches 5000, and it runs
        // on the main looper's thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertNull(ranOn[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);

        ranOn[0] = null;
        ObjectFactory.runDelayed(r);
        // Cancelling before the delay ends removes the runnable, so nothing runs even 6 s later.
        ObjectFactory.cancelRunnable(r);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ranOn[0]);
    }
}
