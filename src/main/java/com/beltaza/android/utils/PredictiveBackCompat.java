/*
 * Takes over the system back gesture on API 33+ by registering an OnBackInvokedCallback at overlay
 * priority on a window's dispatcher, which runs the supplied Runnable instead. Every platform type
 * is reached through reflection, and the callback is a dynamic proxy. disable registers at most
 * once per window and remembers the callback in a weak map; enable removes and unregisters it, so
 * the calls pair up per window. The Activity and Dialog overloads forward their window, and all
 * failures are swallowed.
 */
package com.beltaza.android.utils;

import android.app.Dialog;
import android.os.Build;
import android.view.Window;

import androidx.activity.ComponentActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PredictiveBackCompat {

    private PredictiveBackCompat() {

    }

    /**
     * Weak keys let an entry disappear once its window is no longer referenced; the synchronized
     * wrapper guards concurrent access.
     */
    private static final Map<Window, Object> CALLBACKS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void disable(Window window, Runnable onBack) {

        // Below API 33 the dispatcher classes are absent and nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (window == null) return;
        // A second disable on the same window is ignored, so the first onBack stays in effect
        // until enable.
        if (CALLBACKS.containsKey(window)) return;

        try {

            Object cb = createOnBackInvokedCallback(onBack);
            Object dispatcher = getOnBackInvokedDispatcher(window);
            int priorityOverlay = getOnBackInvokedDispatcherPriorityOverlay();
            invokeRegister(dispatcher, priorityOverlay, cb);
            // Recorded only after registration succeeds, so a failed attempt leaves no entry and a
            // later disable can try again.
            CALLBACKS.put(window, cb);

        } catch (Throwable ignore) {


        }

    }

    public static void enable(Window window) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (window == null) return;

        Object cb = CALLBACKS.remove(window);
        // Without a remembered callback (never disabled, or already enabled) there is nothing to
        // unregister.
        if (cb == null) return;

        try {

            Object dispatcher = getOnBackInvokedDispatcher(window);
            invokeUnregister(dispatcher, cb);

        } catch (Throwable ignore) {


        }

    }

    public static void disable(ComponentActivity activity, Runnable onBack) {

        disable(activity != null ? activity.getWindow() : null, onBack);

    }

    public static void enable(ComponentActivity activity) {

        enable(activity != null ? activity.getWindow() : null);

    }

    public static void disable(Dialog dialog, Runnable onBack) {

        disable(dialog != null ? dialog.getWindow() : null, onBack);

    }

    public static void enable(Dialog dialog) {

        enable(dialog != null ? dialog.getWindow() : null);

    }

    private static Object getOnBackInvokedDispatcher(Window window) throws Exception {

        // Window.getOnBackInvokedDispatcher()
        Method m = Window.class.getMethod("getOnBackInvokedDispatcher");
        return m.invoke(window);

    }

    private static int getOnBackInvokedDispatcherPriorityOverlay() throws Exception {

        // OnBackInvokedDispatcher.PRIORITY_OVERLAY
        Class<?> dispatcherClz = Class.forName("android.window.OnBackInvokedDispatcher");
        Field f = dispatcherClz.getField("PRIORITY_OVERLAY");
        // PRIORITY_OVERLAY is a static field, so it is read with a null receiver.
        return f.getInt(null);

    }

    private static Object createOnBackInvokedCallback(Runnable onBack) throws Exception {

        // android.window.OnBackInvokedCallback interface
        Class<?> cbClz = Class.forName("android.window.OnBackInvokedCallback");

        // The proxy implements the callback interface, and the handler answers the Object methods
        // itself rather than forwarding them.
        return Proxy.newProxyInstance(
                cbClz.getClassLoader(),
                new Class<?>[]{cbClz},
                (proxy, method, args) -> {

                    String name = method.getName();

                    // Handle Object methods safely
                    if ("hashCode".equals(name)) return System.identityHashCode(proxy);

                    if ("equals".equals(name))
                        return proxy == ((args != null && args.length > 0) ? args[0] : null);

                    if ("toString".equals(name))
                        return "BeltaZaOnBackInvokedCallbackProxy@" + Integer.toHexString(System.identityHashCode(proxy));

                    // OnBackInvokedCallback.onBackInvoked()
                    if ("onBackInvoked".equals(name)) {

                        // With a null onBack the gesture is still intercepted but nothing runs.
                        if (onBack != null) onBack.run();
                        return null;

                    }

                    // Ignore other methods

                    return null;

                });

    }

    private static void invokeRegister(Object dispatcher, int priority, Object cb) throws Exception {

        // dispatcher.registerOnBackInvokedCallback(priority, OnBackInvokedCallback)
        Class<?> dispatcherClz = Class.forName("android.window.OnBackInvokedDispatcher");
        Class<?> cbClz = Class.forName("android.window.OnBackInvokedCallback");
        // The lookup uses the exact parameter types (int and the callback interface) of the
        // platform method.
        Method m = dispatcherClz.getMethod("registerOnBackInvokedCallback", int.class, cbClz);
        m.invoke(dispatcher, priority, cb);

    }

    private static void invokeUnregister(Object dispatcher, Object cb) throws Exception {

        // dispatcher.unregisterOnBackInvokedCallback(OnBackInvokedCallback)
        Class<?> dispatcherClz = Class.forName("android.window.OnBackInvokedDispatcher");
        Class<?> cbClz = Class.forName("android.window.OnBackInvokedCallback");
        Method m = dispatcherClz.getMethod("unregisterOnBackInvokedCallback", cbClz);
        m.invoke(dispatcher, cb);

    }

}
