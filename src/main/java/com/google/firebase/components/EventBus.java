/*
 * Delivers events to handlers by the event's type, each handler called through the executor it
 * registered with. Until enablePublishingAndFlushPending runs, publish only appends to
 * pendingEvents; that call swaps the queue out under the lock and replays it through publish,
 * after which events dispatch at once. The outer handlerMap is read and written only while holding
 * the instance lock. The per-type handler maps are ConcurrentHashMaps, so publish can iterate them
 * after releasing the lock.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Dispatches events to handlers registered per event class, each handler on its own executor.
 * Events published before enablePublishingAndFlushPending() drains the queue are held, not delivered.
 */
class EventBus implements Publisher, Subscriber {

    /**
     * Keyed by the exact Class an event reports, so a handler registered for a supertype does not
     * receive events of a subtype.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();
    /**
     * Non-null means publishing is not yet enabled; it is set to null once and nothing here
     * assigns it again.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque();
    private final Executor defaultExecutor;

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Events are queued until the pending queue has been drained.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // The handler lookup takes the lock, but the handlers run outside it. A handler that
        // publishes or subscribes therefore cannot deadlock here.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            // Each handler gets its own execute call, and ConcurrentHashMap iteration follows no
            // registration order, so handlers of one event may run in any order.
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    /**
     * Returns the map's live entry set, not a copy, so a handler subscribed while publish is
     * iterating may or may not see that event.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> concurrentHashMap;
        concurrentHashMap = this.handlerMap.get(event.getType());
        return concurrentHashMap == null ? Collections.emptySet() : concurrentHashMap.entrySet();
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The first subscription for a class creates its handler map.
        if (!this.handlerMap.containsKey(cls)) {
            this.handlerMap.put(cls, new ConcurrentHashMap<>());
        }
        // Registering the same handler again for a class keeps only the latest executor.
        this.handlerMap.get(cls).put((EventHandler<Object>) handler, executor);
    }

    @Override // com.google.firebase.events.Subscriber
    public <T> void subscribe(Class<T> cls, EventHandler<? super T> handler) {
        subscribe(cls, this.defaultExecutor, handler);
    }

    /**
     * Runs once: pendingEvents becomes null, so replayed events and all later ones go straight to handlers in
     * queue order.
     */
    final void enablePublishingAndFlushPending() {
        // The queue is swapped under the lock and replayed outside it, so a second call finds null
        // and does nothing. Events published by handlers or other threads during the replay are
        // dispatched directly and can interleave with the replayed ones.
        Queue<Event<?>> queue;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (Event<?> event : queue) {
                publish(event);
            }
        }
    }
}
