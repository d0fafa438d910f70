/*
 * Holds one message between a sender and a recipient, with its creation time and text, and carries
 * it through a Parcel.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {

    public Long senderId;
    public Long recipientId;
    public Long created;
    public String text;

    public Message(Long senderId, Long recipientId, Long created, String text) {
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.created = created;
        this.text = text;
    }

    /**
     * Reads the two ids, then the creation time, all as longs, then the text, matching the order
     * writeToParcel writes them; changing one side without the other shifts every later field.
     */
    protected Message(Parcel in) {
        senderId = in.readLong();
        recipientId = in.readLong();
        created = in.readLong();
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Long field is unboxed and written as a primitive long.
        dest.writeLong(this.senderId);
        dest.writeLong(this.recipientId);
        dest.writeLong(this.created);
        dest.writeString(this.text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

}
