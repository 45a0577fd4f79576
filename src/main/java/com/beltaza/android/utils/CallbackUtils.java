/*
 * Main-thread helpers: runOnMain runs a task on the main looper (at once when already there), and
 * mainThreadProxyWrap returns a proxy of a callback interface whose every call is forwarded to the
 * wrapped instance on the main thread.
 */
package com.beltaza.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public final class CallbackUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CallbackUtils() {}

    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /**
     * The interface's methods return nothing to the caller: each call is handed on and the proxy
     * returns null at once.
     */
    @SuppressWarnings("unchecked")
    public static <T> T mainThreadProxyWrap(T target, Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(target, args);
            }
            runOnMain(() -> {
                try {
                    method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            return null;
        });
    }
}
