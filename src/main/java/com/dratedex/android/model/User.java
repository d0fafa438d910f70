package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class User extends BaseModelObject implements Parcelable {
    public Long id;
    public String name;
    public String email;
    public String imageThumb;
    public String accessToken;
    public CategoryLang[] langs;

    public User() {
    }

    /**
     * Read order must mirror writeToParcel.
     */
    protected User(Parcel in) {
        super(in);
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        email = in.readString();
        imageThumb = in.readString();
        accessToken = in.readString();
        langs = in.createTypedArray(CategoryLang.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.imageThumb);
        dest.writeString(this.accessToken);
        dest.writeTypedArray(this.langs, flags);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String toJson() {
        return (new Gson()).toJson(this);
    }

    public static User fromJson(String json) {
        return (new Gson()).fromJson(json, User.class);
    }
}
