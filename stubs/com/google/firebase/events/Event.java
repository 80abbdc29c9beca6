// Stand-in for Event from the Firebase common events API, which no package registry here
// serves: a payload together with the class it is published under.
package com.google.firebase.events;

public final class Event<T> {

    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}
