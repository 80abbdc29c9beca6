// Stand-in for EventHandler from the Firebase common events API, which no package registry here
// serves: receives events of one type.
package com.google.firebase.events;

public interface EventHandler<T> {

    void handle(Event<T> event);
}
