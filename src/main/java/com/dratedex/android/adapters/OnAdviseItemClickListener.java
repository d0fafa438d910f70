/*
 * Receives the tapped event and a mapExpanded flag; the card adapter always passes false.
 */
package com.dratedex.android.adapters;

import com.dratedex.android.model.Event;

public interface OnAdviseItemClickListener {
    void onItemClick(Event event, Boolean mapExpanded);
}
