/*
 * Implements InvocationHandler so that one java.lang.reflect.Proxy, built once in the constructor
 * over the given interfaces, stands in for a list of listeners. Adding, removing, getListener and
 * snapshot all lock on the handler. invoke copies the list under the lock and then calls the
 * listeners outside it. Interface calls go only to listeners that implement the declaring
 * interface; the handler answers Object methods itself.
 */
package com.ralrano.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Fans a call out to every registered listener. A screen keeps one of these in a static field,
 * made with the listener interfaces it serves, and adds itself while it is alive; other screens
 * call {@link #getListener()} and invoke the interface method on the result, which reaches every
 * registered listener that implements the method's interface, in the order they were added.
 */
public class MPSMonitorProxy implements InvocationHandler {

    /**
     * addListener keeps duplicates out; contains and remove go by the listeners' equals.
     */
    private final List<Object> mListeners = new ArrayList<Object>();
    private final Object mProxy;

    public MPSMonitorProxy(Class<?>... interfaces) {
        // Given no interfaces, the proxy implements none, and getListener's result can only be
        // used as an Object.
        ClassLoader loader = interfaces.length > 0 ? interfaces[0].getClassLoader()
                : MPSMonitorProxy.class.getClassLoader();
        mProxy = Proxy.newProxyInstance(loader, interfaces, this);
    }

    /**
     * Adds a listener; one already added is not added twice.
     */
    public synchronized void addListener(Object listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(Object listener) {
        mListeners.remove(listener);
    }

    public synchronized void removeAllListeners() {
        mListeners.clear();
    }

    /**
     * Returns the object that implements every interface given to the constructor and forwards
     * each call to the registered listeners, or null while no listener is registered.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getListener() {
        // Callers must null-check the result before calling through it.
        if (mListeners.isEmpty()) {
            return null;
        }
        return (T) mProxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            String name = method.getName();
            if ("equals".equals(name)) {
                // Identity equality, so a proxy equals only itself.
                return proxy == args[0];
            } else if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            // Proxy forwards only equals, hashCode and toString from Object, so this branch is
            // toString: the name followed by the current listener list.
            return "MPSMonitorProxy" + snapshot();
        }
        Object result = null;
        // A copy, so a listener may add or remove listeners while it is being called.
        for (Object listener : snapshot()) {
            if (method.getDeclaringClass().isInstance(listener)) {
                try {
                    // Each matching listener's return value overwrites result, so the caller gets
                    // the last one's value, or null when no listener matched.
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    // The listener's own exception is rethrown unwrapped, and the listeners after
                    // it are not called.
                    throw e.getTargetException();
                }
            }
        }
        return result;
    }

    private synchronized List<Object> snapshot() {
        return new ArrayList<Object>(mListeners);
    }
}
