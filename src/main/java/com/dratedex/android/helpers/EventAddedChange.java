/*
 * Holds a single Event in a public field, set by the constructor.
 */
package com.dratedex.android.helpers;

import com.dratedex.android.model.Event;

public class EventAddedChange {
    public Event event;

    public EventAddedChange(Event event) {
        this.event = event;
    }
}
