/*
 * Wraps a location string with an array of events and two blur settings, and carries them through
 * a Parcel by delegating each event to Event.CREATOR.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EventList extends BaseModelObject implements Parcelable {
    public String location;
    public Event[] events;
    /**
     * 1000 and 70 are only starting values; a Parcel round trip keeps whatever values are set.
     */
    public int blurLimit = 1000;
    public int blurPercentage = 70;

    protected EventList(Parcel in) {
        super(in);
        location = in.readString();
        // Reads the array written by writeTypedArray, rebuilding each element with Event's Parcel
        // constructor.
        events = in.createTypedArray(Event.CREATOR);
        blurLimit = in.readInt();
        blurPercentage = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.location);
        dest.writeTypedArray(this.events, flags);
        dest.writeInt(this.blurLimit);
        dest.writeInt(this.blurPercentage);
    }

    public static final Creator<EventList> CREATOR = new Creator<EventList>() {
        @Override
        public EventList createFromParcel(Parcel in) {
            return new EventList(in);
        }

        @Override
        public EventList[] newArray(int size) {
            return new EventList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
