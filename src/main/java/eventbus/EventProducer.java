/*
 * Calls a method that returns the current event, using the same reflective call and identity
 * equality as a handler.
 */
package eventbus;

import java.lang.reflect.Method;

/**
 * A method that produces the current event of its type for newly registered handlers.
 */
public class EventProducer extends EventHandler {

    public EventProducer(Object target, Method method) {
        super(target, method);
    }
}
