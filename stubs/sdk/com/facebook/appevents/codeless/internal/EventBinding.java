// Stand-in for the Facebook SDK's EventBinding (facebook-core, not resolvable here): the app event
// a view is mapped to.
package com.facebook.appevents.codeless.internal;

public final class EventBinding {
    private final String eventName;

    public EventBinding(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
