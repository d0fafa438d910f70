/*
 * Represents an id, a name and a boolean state that can be toggled with setState, carried either
 * through an Android Parcel or as a JSON string via Gson. Event.getTitle uses its id as the key
 * into an event's per-language titles.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class CategoryLang implements Parcelable {
    public final static String ID_THIS_WEEKEND = "thisWeekend";

    private String id, name;
    private boolean state;

    public CategoryLang(String id, String name, boolean state) {
        this.id = id;
        this.name = name;
        this.state = state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        // The state is stored as an int, and the Parcel constructor treats only 1 as true.
        dest.writeInt(this.state ? 1 : 0);
    }

    protected CategoryLang(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.state = in.readInt() == 1;
    }

    public static final Creator<CategoryLang> CREATOR = new Creator<CategoryLang>() {
        @Override
        public CategoryLang createFromParcel(Parcel source) {
            return new CategoryLang(source);
        }

        @Override
        public CategoryLang[] newArray(int size) {
            return new CategoryLang[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gson serialises the private fields id, name and state by their names, so renaming a field
     * changes the JSON keys and stops older strings from reading back.
     */
    public String toJson() {
        return (new Gson()).toJson(this);
    }

    public static CategoryLang fromJson(String json) {
        return (new Gson()).fromJson(json, CategoryLang.class);
    }
}
