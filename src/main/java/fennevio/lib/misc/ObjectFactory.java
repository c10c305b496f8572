/*
 * Keeps one shared instance per class, created by reflection and cached, with an optional mapping
 * that swaps a requested class for another. init must run before create so that new instances get
 * the application context, and initHandler must run before runDelayed or cancelRunnable, which
 * post to and remove from a main-looper handler. The mapping and the cache share one lock, but
 * construction runs outside it, so two threads may build the same class; the later one drops its
 * copy and returns the cached one.
 */
package fennevio.lib.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import fennevio.lib.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ObjectFactory {

    /**
     * Guards both classMapping and instanceCache, which change together in mapClass.
     */
    private final static Object lock = new Object();
    private static Context appContext;
    /**
     * Maps a requested class to the class actually built. Lookup is one level only: with A mapped
     * to B and B mapped to C, a request for A builds B.
     */
    private static HashMap<Class<?>, Class<?>> classMapping;
    private static Handler handler;
    private static Looper mainLooper;
    private static LayoutInflater layoutInflater;
    /**
     * Keyed by the resolved class, not the requested one, so two requested classes mapped to the
     * same target share one instance.
     */
    private static HashMap<Class<?>, Object> instanceCache;

    static {
        ObjectFactory.classMapping = new HashMap<Class<?>, Class<?>>();
        ObjectFactory.instanceCache = new HashMap<Class<?>, Object>();
    }

    public static Context getAppContext() {
        return ObjectFactory.appContext;
    }

    /**
     * Stores the application context rather than the given one, and create passes it to new
     * instances.
     */
    public static void init(final Context context) {
        ObjectFactory.appContext = context.getApplicationContext();
        ObjectFactory.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static void initHandler() {
        // Later calls keep the first handler.
        if (ObjectFactory.handler == null) {
        	ObjectFactory.handler = new Handler(Looper.getMainLooper());
        	ObjectFactory.mainLooper=Looper.getMainLooper();
        }
    }

    public static void runDelayed(final Runnable runnable) {
        Logger.ensure(ObjectFactory.handler != null, "ObjectFactory is not initialized");
        // Fixed delay of 5000 ms; the runnable runs on the main thread.
        ObjectFactory.handler.postDelayed(runnable, 5000L);
    }

    public static void cancelRunnable(final Runnable runnable) {
        Logger.ensure(ObjectFactory.handler != null, "ObjectFactory is not initialized");
        // Removes pending posts of this runnable that have not run yet; one that already ran is
        // unaffected.
        ObjectFactory.handler.removeCallbacks(runnable);
    }

    public static Class resolveClass(final Class inputClass) {
        synchronized (lock) {
            final Class outputClass = ObjectFactory.classMapping.get(inputClass);
            if (outputClass != null) {
                return outputClass;
            }
            return inputClass;
        }
    }

    public static <T> T create(final Class<T> inputClass) {
        // If init has not run, appContext is null and that null is what the constructor or
        // createInstance receives.
        return instantiate(inputClass, ObjectFactory.appContext);
    }

    /**
     * Returns the one cached instance of the resolved class and creates it on first use. Creation
     * tries a Context constructor, then a static createInstance(Context), then a no-arg
     * constructor, and private members are allowed. One that is there but throws fails the creation
     * with its cause. The context only matters for the call that creates the instance.
     */
    @SuppressWarnings("unchecked")
    public static <T> T instantiate(final Class<T> inputClass, final Context context) {
        Class outputClass;
        Object ret;
        synchronized (lock) {
            // Same single-level resolution as resolveClass, done inline so that the lookup and the
            // cache read share one lock hold.
            outputClass = ObjectFactory.classMapping.get(inputClass);
            if (outputClass == null) {
                outputClass = inputClass;
            }
            ret = ObjectFactory.instanceCache.get(outputClass);
        }
        if (ret == null) {
            try {
                final Constructor constructor = outputClass.getDeclaredConstructor(Context.class);
                if (constructor != null) {
                    constructor.setAccessible(true);
                    ret = constructor.newInstance(context);
                }
            } catch (InvocationTargetException e) {
                // Unwraps the cause so the caller sees the constructor's own exception rather than
                // the reflection wrapper.
                throw new RuntimeException("Instantiation of " + outputClass.getName() + " failed", e.getCause());
            } catch (Exception e) {
                // try the next way of instantiation
            }
            if (ret == null) {
                try {
                    final Method method = outputClass.getDeclaredMethod("createInstance", Context.class);
                    if (method != null) {
                        method.setAccessible(true);
                        // Invoked with a null receiver, so it must be static. A null return is not
                        // an error; it falls through to the no-arg constructor.
                        ret = method.invoke(null, context);
                    }
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Instantiation of " + outputClass.getName() + " failed", e.getCause());
                } catch (Exception e) {
                    // try the next way of instantiation
                }
            }
            if (ret == null) {
                try {
                    // Unlike the two steps above, an exception thrown by this constructor is not
                    // rethrown with its cause; it ends as the plain InstantiationError below.
                    final Constructor constructor = outputClass.getDeclaredConstructor();
                    if (constructor != null) {
                        constructor.setAccessible(true);
                        ret = constructor.newInstance();
                    }
                } catch (Exception e) {
                    // reported below as InstantiationError
                }
            }
            if (ret == null) {
                throw new InstantiationError("Instantiation of " + outputClass.getName() + " failed");
            }
            // Checks the cache again under the lock: if another thread stored an instance while
            // this one was building, that instance wins and this one is discarded.
            synchronized (lock) {
                final Object prevValue = ObjectFactory.instanceCache.get(outputClass);
                if (prevValue != null) {
                    ret = prevValue;
                } else {
                    ObjectFactory.instanceCache.put(outputClass, ret);
                }
            }
        }
        return (T) ret;
    }

    /**
     * Drops the cached instance of the old target and of startClass itself, so the next request
     * builds endClass. A cached instance of endClass is kept and reused. Example: with A mapped to
     * C, mapClass(A, B) removes the cached C and the cached A, and a cached B stays.
     */
    public static void mapClass(final Class startClass, final Class endClass) {
        synchronized (lock) {
            if (ObjectFactory.classMapping.containsKey(startClass)) {
                Class prevValue = ObjectFactory.classMapping.get(startClass);
                ObjectFactory.classMapping.remove(startClass);
                ObjectFactory.instanceCache.remove(prevValue);
            }
            ObjectFactory.instanceCache.remove(startClass);
            ObjectFactory.classMapping.put(startClass, endClass);
        }
    }
}
