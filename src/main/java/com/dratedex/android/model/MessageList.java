/*
 * Wraps an array of messages so the whole list can travel through a Parcel, each element written
 * and rebuilt by Message.CREATOR.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageList extends BaseModelObject implements Parcelable {
    public Message[] messages;

    protected MessageList(Parcel in) {
        super(in);
        // The base class reads nothing, so the typed array is the only content of the parcel.
        messages = in.createTypedArray(Message.CREATOR);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(this.messages, flags);
    }

    public static final Creator<MessageList> CREATOR = new Creator<MessageList>() {
        @Override
        public MessageList createFromParcel(Parcel in) {
            return new MessageList(in);
        }

        @Override
        public MessageList[] newArray(int size) {
            return new MessageList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
