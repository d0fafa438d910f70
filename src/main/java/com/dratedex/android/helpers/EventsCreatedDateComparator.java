/*
 * Orders events by created, largest first, by comparing o2 against o1; 200 sorts before 100.
 */
package com.dratedex.android.helpers;

import com.dratedex.android.model.Event;

import java.util.Comparator;

public class EventsCreatedDateComparator implements Comparator<Event> {

    @Override
    public int compare(Event o1, Event o2){
        return Long.valueOf(o2.created).compareTo(o1.created);
    }
}
