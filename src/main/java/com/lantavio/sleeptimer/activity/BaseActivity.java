/*
 * Registers each subclass instance with the shared application bus when it is created and
 * unregisters it when it is destroyed. The bus's HandlerFinder scans the activity for producer and
 * handler methods, which are merged into the bus's producersByType and handlersByType maps shared
 * by all registered objects. Registration delivers produced values both to handlers already
 * waiting for a newly added producer and to the newly added handlers. Unregistration marks the
 * activity's entries invalid and removes them.
 */
package com.lantavio.sleeptimer.activity;

import eventbus.Bus;
import eventbus.EventHandler;
import eventbus.EventProducer;
import eventbus.HandlerFinder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lantavio.sleeptimer.SleepTimerApplication;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subclasses call this first, so producers can already deliver to this activity's handlers
        // before the subclass sets its layout.
        super.onCreate(savedInstanceState);

        // Registers this activity's producers and handlers on the application bus.
        Bus bus = SleepTimerApplication.getInstance();
        bus.enforcer.enforce(bus);
        HandlerFinder finder = bus.handlerFinder;
        HashMap producers = finder.findProducers(this);
        Iterator iterator = producers.keySet().iterator();
        ConcurrentHashMap producersByType;
        ConcurrentHashMap handlersByType;
        // Both map fields are read before the break so the variables are assigned even when no
        // producers were found, for the handler loops below.
        while (true) {
            boolean hasNext = iterator.hasNext();
            producersByType = bus.producersByType;
            handlersByType = bus.handlersByType;
            if (!hasNext) {
                break;
            }
            Class type = (Class) iterator.next();
            EventProducer producer = (EventProducer) producers.get(type);
            // Only one producer per event type is allowed across all registered objects; a second
            // one throws and leaves the earlier one in place.
            EventProducer previousProducer = (EventProducer) producersByType.putIfAbsent(type, producer);
            if (previousProducer != null) {
                throw new IllegalArgumentException("Producer method for type " + type + " found on type "
                        + String.valueOf(producer.target.getClass()) + ", but already registered by type "
                        + String.valueOf(previousProducer.target.getClass()) + ".");
            }
            Set handlers = (Set) handlersByType.get(type);
            if (handlers != null && !handlers.isEmpty()) {
                for (EventHandler handler : (Set<EventHandler>) handlers) {
                    Bus.deliverProduced(handler, producer);
                }
            }
        }
        HashMap foundHandlers = finder.findHandlers(this);
        for (Class type : (Set<Class>) foundHandlers.keySet()) {
            Set handlers = (Set) handlersByType.get(type);
            // putIfAbsent keeps a set another thread added in the meantime instead of overwriting
            // it.
            if (handlers == null) {
                handlers = new CopyOnWriteArraySet<>();
                Set existing = (Set) handlersByType.putIfAbsent(type, handlers);
                if (existing != null) {
                    handlers = existing;
                }
            }
            // addAll returns false only when every found handler is already present, which is
            // treated as a double registration.
            if (!handlers.addAll((Set) foundHandlers.get(type))) {
                throw new IllegalArgumentException("Object already registered.");
            }
        }
        // Delivers already produced events to the newly added handlers.
        for (Map.Entry entry : (Set<Map.Entry>) foundHandlers.entrySet()) {
            EventProducer producer = (EventProducer) producersByType.get((Class) entry.getKey());
            if (producer != null && producer.valid) {
                for (EventHandler handler : (Set<EventHandler>) entry.getValue()) {
                    // The producer's valid flag is checked again on each step, so delivery stops
                    // as soon as it is cleared.
                    if (!producer.valid) {
                        break;
                    }
                    if (handler.valid) {
                        Bus.deliverProduced(handler, producer);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters this activity's producers and handlers from the application bus.
        Bus bus = SleepTimerApplication.getInstance();
        bus.enforcer.enforce(bus);
        HandlerFinder finder = bus.handlerFinder;
        for (Map.Entry entry : (Set<Map.Entry>) finder.findProducers(this).entrySet()) {
            Class key = (Class) entry.getKey();
            ConcurrentHashMap producersByType = bus.producersByType;
            EventProducer registered = (EventProducer) producersByType.get(key);
            EventProducer value = (EventProducer) entry.getValue();
            // The producer found now must equal the registered one, so an activity that never
            // registered, or whose event type's producer belongs to another object, throws here.
            if (value == null || !value.equals(registered)) {
                throw new IllegalArgumentException("Missing event producer for an annotated method. Is "
                        + String.valueOf(getClass()) + " registered?");
            }
            ((EventProducer) producersByType.remove(key)).valid = false;
        }
        for (Map.Entry entry : (Set<Map.Entry>) finder.findHandlers(this).entrySet()) {
            Class key = (Class) entry.getKey();
            Set registered = bus.handlersByType.get(key);
            Collection value = (Collection) entry.getValue();
            if (registered == null || !registered.containsAll(value)) {
                throw new IllegalArgumentException("Missing event handler for an annotated method. Is "
                        + String.valueOf(getClass()) + " registered?");
            }
            // Handlers are flagged invalid before removal, so code that checks the flag, such as
            // the delivery loop in onCreate, stops calling them.
            for (EventHandler handler : (Set<EventHandler>) registered) {
                if (value.contains(handler)) {
                    handler.valid = false;
                }
            }
            registered.removeAll(value);
        }
        // The parent's teardown runs only after unregistration succeeds; an exception above skips
        // it.
        super.onDestroy();
    }
}
