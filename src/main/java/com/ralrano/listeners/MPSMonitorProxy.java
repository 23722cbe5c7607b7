/*
 * Builds one dynamic proxy over the given listener interfaces and fans each interface call out to
 * the registered listeners. addListener and removeAllListeners change a list guarded by its own
 * monitor, while DispatchHandler copies that list for every call. Changes made during a dispatch
 * therefore take effect from the next call on. Object methods are answered by the proxy itself and
 * never reach a listener.
 */
package com.ralrano.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners registered for one or more callback interfaces and hands out a single
 * object implementing all of them. A call on that object is forwarded, in registration order, to
 * every registered listener that implements the called method's interface; with no listeners it
 * does nothing.
 *
 * Typical use: a screen keeps a static proxy, adds itself when created and removes all listeners
 * when destroyed; other screens cast getListener() to the interface they need and call it.
 */
public class MPSMonitorProxy {

    /**
     * Registration order is dispatch order; duplicates are detected with the listeners' own
     * equals.
     */
    private final List<Object> mListeners = new ArrayList<Object>();
    private final Object mProxy;

    /**
     * @param listenerInterfaces the callback interfaces getListener() implements
     */
    public MPSMonitorProxy(Class<?>... listenerInterfaces) {
        // Every argument must be an interface, otherwise construction fails before any proxy is
        // made.
        for (Class<?> clazz : listenerInterfaces) {
            if (!clazz.isInterface()) {
                throw new IllegalArgumentException(clazz.getName() + " is not an interface");
            }
        }
        // Uses the first interface's class loader, so an empty argument list fails on index 0, and
        // every interface must be visible from that loader.
        mProxy = Proxy.newProxyInstance(listenerInterfaces[0].getClassLoader(), listenerInterfaces,
                new DispatchHandler());
    }

    /**
     * The object to call, typed as whichever of the constructor's interfaces the caller assigns or
     * casts it to. Asking for any other type fails with a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T getListener() {
        return (T) mProxy;
    }

    /**
     * Registers a listener; adding the same listener twice has no effect.
     */
    public void addListener(Object listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeAllListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    private class DispatchHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals/hashCode/toString concern the proxy itself, not the listeners
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                if ("equals".equals(name)) {
                    // Identity comparison: the proxy equals only itself.
                    return proxy == args[0];
                } else if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                } else {
                    // toString gives the fixed simple name of this class, not anything from the
                    // listeners.
                    return MPSMonitorProxy.class.getSimpleName();
                }
            }

            // A listener may add or remove listeners while being called, so dispatch on a copy.
            List<Object> targets;
            synchronized (mListeners) {
                targets = new ArrayList<Object>(mListeners);
            }
            // A method declared on a shared parent interface reaches every listener that
            // implements that parent.
            Class<?> callbackInterface = method.getDeclaringClass();
            for (Object listener : targets) {
                if (!callbackInterface.isInstance(listener)) {
                    continue;
                }
                try {
                    // For a method without parameters args is null, which Method.invoke accepts.
                    method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    // The first listener that throws stops dispatch to the later ones, and its own
                    // exception, unwrapped, reaches the caller.
                    throw e.getCause();
                }
            }
            // all callback methods return void
            return null;
        }
    }
}
