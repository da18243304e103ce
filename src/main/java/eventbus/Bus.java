/*
 * Delivers timer events to registered activities on the main thread. post() checks the thread,
 * then calls every handler still valid for the event's exact class. deliverProduced passes a
 * producer's current event to a single handler.
 */
package eventbus;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's event bus. BaseActivity registers and unregisters each activity on it;
 * TimerUtils posts the timer state on it.
 */
public class Bus {
    /** Handlers by event class. */
    public final ConcurrentHashMap<Class<?>, Set<EventHandler>> handlersByType = new ConcurrentHashMap<>();
    /** Producers by event class. */
    public final ConcurrentHashMap<Class<?>, EventProducer> producersByType = new ConcurrentHashMap<>();
    /** The thread enforcer. */
    public final HandlerFinder enforcer = new HandlerFinder();
    /** The handler finder. */
    public final HandlerFinder handlerFinder = enforcer;
    public final int id;

    public Bus(int id) {
        this.id = id;
    }

    /**
     * Hands the producer's current event, if it has one, to the handler.
     */
    public static void deliverProduced(EventHandler handler, EventProducer producer) {
        // A producer returning null means there is no current event, and the handler is not
        // called.
        Object event = producer.invoke();
        if (event != null) {
            handler.invoke(event);
        }
    }

    /**
     * Delivers the event to each valid handler registered for its class.
     */
    public void post(Object event) {
        // The thread is checked before any lookup, so a post from another thread throws and
        // delivers nothing.
        enforcer.enforce(this);
        // The lookup uses the exact runtime class, so handlers registered for a superclass or an
        // interface of the event are not called.
        Set<EventHandler> handlers = handlersByType.get(event.getClass());
        if (handlers != null) {
            for (EventHandler handler : handlers) {
                // Checked on every delivery, so a handler that is invalidated while the set is
                // being walked gets no more events.
                if (handler.valid) {
                    handler.invoke(event);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "[Bus " + id + "]";
    }
}
