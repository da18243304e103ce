/*
 * Wraps one event method and its target object, and calls the method reflectively for each
 * delivered event. Equality and hashing go by the target's identity, so an object whose own equals
 * differs still yields distinct handlers.
 */
package eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * One annotated method of a registered object. Two handlers are equal when they call the same
 * method on the same object.
 */
public class EventHandler {
    public final Object target;
    public final Method method;
    /** Cleared on unregister, so nothing is delivered to it afterwards. */
    public boolean valid = true;

    public EventHandler(Object target, Method method) {
        this.target = target;
        this.method = method;
        // Allows calling the method even when its class is not public; getMethods() only yields
        // public methods.
        method.setAccessible(true);
    }

    public final Object invoke(Object... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            // Cannot happen once setAccessible has succeeded, so an assertion error is thrown.
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            // The exception thrown by the handler itself is kept as the cause, not the reflection
            // wrapper.
            throw new RuntimeException("Could not dispatch to " + method, e.getCause());
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Targets are compared with ==, matching the identity hash below.
        return other != null && other.getClass() == getClass()
                && target == ((EventHandler) other).target && method.equals(((EventHandler) other).method);
    }

    @Override
    public final int hashCode() {
        // Uses the identity hash so it stays consistent with the == comparison in equals.
        return Objects.hash(System.identityHashCode(target), method);
    }
}
