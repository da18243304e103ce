/*
 * Checks that the bus is used on the main thread, and finds an object's subscriber methods grouped
 * by event type. It finds no producers.
 */
package eventbus;

import android.os.Looper;

import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The bus's thread enforcer and its finder of the methods a registered object offers.
 */
public class HandlerFinder {

    /**
     * The bus may only be used from the main thread.
     */
    public void enforce(Bus bus) {
        // Compares loopers, so any background thread, even one with its own looper, is refused.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Event bus " + bus + " accessed from non-main thread " + Thread.currentThread());
        }
    }

    /**
     * The project has no producer annotation, so no object offers producers.
     */
    public HashMap findProducers(Object listener) {
        // A fresh empty map on each call, so callers can modify it freely.
        return new HashMap<>();
    }

    /**
     * Maps each event class to the object's public methods annotated with @Subscribe that take it
     * as their one argument.
     */
    public HashMap findHandlers(Object listener) {
        HashMap<Class<?>, Set<EventHandler>> handlers = new HashMap<>();
        // getMethods() returns public methods only, inherited ones included; a non-public
        // @Subscribe method is never found.
        for (Method method : listener.getClass().getMethods()) {
            // Annotated methods with no argument or with several arguments are skipped without any
            // error.
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1) {
                // Keyed by the declared parameter type. A class with two methods taking the same
                // type gets two handlers in one set.
                handlers.computeIfAbsent(method.getParameterTypes()[0], type -> new HashSet<>())
                        .add(new EventHandler(listener, method));
            }
        }
        return handlers;
    }
}
