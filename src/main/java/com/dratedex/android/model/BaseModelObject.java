/*
 * Shared Parcelable parent of Event, EventList and MessageList, adding a status code field and an
 * error text field.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseModelObject implements Parcelable {
    public Integer statusCode;
    public String error;

    protected BaseModelObject(Parcel in) {
    }

    public BaseModelObject() {
    }

    /**
     * Writes nothing, and the Parcel constructor reads nothing, so each subclass's own fields
     * start at the very beginning of the parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<BaseModelObject> CREATOR = new Creator<BaseModelObject>() {
        @Override
        public BaseModelObject createFromParcel(Parcel in) {
            return new BaseModelObject(in);
        }

        @Override
        public BaseModelObject[] newArray(int size) {
            return new BaseModelObject[size];
        }
    };

    public int describeContents() {
        return 0;
    }
}
