// Stand-in for Subscriber from the Firebase common events API, which no package registry here
// serves: registers handlers for an event type, run on the given executor or a default one.
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {

    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
