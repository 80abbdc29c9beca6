package com.google.firebase.components;

import com.google.android.gms.common.internal.z;
import com.google.firebase.a.a;
import com.google.firebase.a.b;
import com.google.firebase.a.c;
import com.google.firebase.a.d;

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
 * Events published before a() drains the queue are held, not delivered.
 */
class n implements c, d {

    private final Map<Class<?>, ConcurrentHashMap<b<Object>, Executor>> a = new HashMap();
    private Queue<a<?>> b = new ArrayDeque();
    private final Executor c;

    n(Executor executor) {
        this.c = executor;
    }

    public void a(a<?> event) {
        z.a(event);
        synchronized (this) {
            // Events are queued until the pending queue has been drained.
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }
        // The handler lookup takes the lock, but the handlers run outside it. A handler that
        // publishes or subscribes therefore cannot deadlock here.
        for (Map.Entry<b<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(() -> ((b) entry.getKey()).a(event));
        }
    }

    private synchronized Set<Map.Entry<b<Object>, Executor>> b(a<?> event) {
        ConcurrentHashMap<b<Object>, Executor> concurrentHashMap;
        concurrentHashMap = this.a.get(event.a());
        return concurrentHashMap == null ? Collections.emptySet() : concurrentHashMap.entrySet();
    }

    @Override // com.google.firebase.a.d
    public synchronized <T> void a(Class<T> cls, Executor executor, b<? super T> handler) {
        z.a(cls);
        z.a(handler);
        z.a(executor);
        if (!this.a.containsKey(cls)) {
            this.a.put(cls, new ConcurrentHashMap<>());
        }
        // Registering the same handler again for a class keeps only the latest executor.
        this.a.get(cls).put(handler, executor);
    }

    @Override // com.google.firebase.a.d
    public <T> void a(Class<T> cls, b<? super T> handler) {
        a(cls, this.c, handler);
    }

    /**
     * Runs once: b becomes null, so replayed events and all later ones go straight to handlers in
     * queue order.
     */
    final void a() {
        Queue<a<?>> queue;
        synchronized (this) {
            if (this.b != null) {
                queue = this.b;
                this.b = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (a<?> event : queue) {
                a(event);
            }
        }
    }
}
