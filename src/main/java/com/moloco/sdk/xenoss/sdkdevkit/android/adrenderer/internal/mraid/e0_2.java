package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid;

import eventbus.EventHandler;
import eventbus.EventProducer;
import eventbus.HandlerFinder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's event bus (a machine-made name). BaseActivity registers and unregisters each
 * activity on it; TimerUtils posts the timer state on it.
 */
public class e0_2 {
    /** Handlers by event class. */
    public final ConcurrentHashMap<Class<?>, Set<EventHandler>> c = new ConcurrentHashMap<>();
    /** Producers by event class. */
    public final ConcurrentHashMap<Class<?>, EventProducer> d = new ConcurrentHashMap<>();
    /** The thread enforcer. */
    public final HandlerFinder f = new HandlerFinder();
    /** The handler finder. */
    public final HandlerFinder g = f;
    public final int id;

    public e0_2(int id) {
        this.id = id;
    }

    /**
     * Hands the producer's current event, if it has one, to the handler.
     */
    public static void c(EventHandler handler, EventProducer producer) {
        Object event = producer.invoke();
        if (event != null) {
            handler.invoke(event);
        }
    }

    /**
     * Delivers the event to each valid handler registered for its class.
     */
    public void post(Object event) {
        f.enforce(this);
        Set<EventHandler> handlers = c.get(event.getClass());
        if (handlers != null) {
            for (EventHandler handler : handlers) {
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
