/*
 * Pairs a user id and a message text with a flag saying whether it has been handled, and carries
 * all three through a Parcel.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PushHandler implements Parcelable {

    public Long userId;
    public String message;
    public boolean isHandled = false;

    /**
     * Reads in write order: the id as a long, the message string, then the flag as a byte where
     * any nonzero value is true.
     */
    protected PushHandler(Parcel in) {
        userId = in.readLong();
        message = in.readString();
        isHandled = in.readByte() != 0;
    }

    public PushHandler(Long userId, String message) {
        this.userId = userId;
        this.message = message;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        dest.writeString(this.message);
        dest.writeByte(isHandled ? (byte) 1 : (byte) 0);
    }

    public static final Creator<PushHandler> CREATOR = new Creator<PushHandler>() {
        @Override
        public PushHandler createFromParcel(Parcel in) {
            return new PushHandler(in);
        }

        @Override
        public PushHandler[] newArray(int size) {
            return new PushHandler[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The flag starts false when built from an id and a message, so it turns true only through
     * this setter or a parcel that stored true.
     */
    public void setHandled(boolean handled) {
        isHandled = handled;
    }
}
