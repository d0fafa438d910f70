/*
 * Pairs an event id with a flag saying whether it has been handled, and carries both through
 * Android Parcels so the pair can be passed between components.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AttendeeHandler implements Parcelable {

    public Long eventId;
    public boolean isHandled = false;

    /**
     * Reads in the same order writeToParcel writes: the id as a long, then the flag as a byte
     * where any nonzero value means true.
     */
    protected AttendeeHandler(Parcel in) {
        eventId = in.readLong();
        isHandled = in.readByte() != 0;
    }

    public AttendeeHandler(Long eventId) {
        this.eventId = eventId;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.eventId);
        dest.writeByte(isHandled ? (byte) 1 : (byte) 0);
    }

    public static final Creator<AttendeeHandler> CREATOR = new Creator<AttendeeHandler>() {
        @Override
        public AttendeeHandler createFromParcel(Parcel in) {
            return new AttendeeHandler(in);
        }

        @Override
        public AttendeeHandler[] newArray(int size) {
            return new AttendeeHandler[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void setHandled(boolean handled) {
        isHandled = handled;
    }
}
