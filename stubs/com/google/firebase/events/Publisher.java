// Stand-in for Publisher from the Firebase common events API, which no package registry here
// serves: sends an event to the handlers subscribed to its type.
package com.google.firebase.events;

public interface Publisher {

    void publish(Event<?> event);
}
