/*
 * Models an event with per-language titles and descriptions, prices, location, guide, attendees
 * and timestamps, and carries it through a Parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them, with the two maps and the category list last, each
 * as a count followed by entries. getTitle and getCategories supply display values that fall back
 * to the single title and category fields.
 */
package com.dratedex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event extends BaseModelObject implements Parcelable {
    public Long id;
    public String title;
    /**
     * Initialised here so the Parcel constructor can put entries straight into it; field
     * initialisers run after super(in) and before the constructor body.
     */
    public Map<String, String> titles = new HashMap<String, String>();
    public String description;
    public Map<String, String> descriptions = new HashMap<String, String>();
    public String imageThumb;
    public String image;
    public PricesData pricesData;
    public Double price;
    public String priceStr;
    public Double lat;
    public Double lng;
    public User guide;
    public User[] attending;
    private String category;
    public String lang;
    public long date;
    public long endDate;
    public long created;

    private List<String> categories = new ArrayList<>();

    protected Event(Parcel in) {
        // The base class reads nothing, so the first value in the parcel is the id.
        super(in);
        id = in.readLong();
        title = in.readString();
        description = in.readString();
        imageThumb = in.readString();
        image = in.readString();
        price = in.readDouble();
        priceStr = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        guide = in.readParcelable(User.class.getClassLoader());
        attending = in.createTypedArray(User.CREATOR);
        category = in.readString();
        lang = in.readString();
        date = in.readLong();
        endDate = in.readLong();
        created = in.readLong();
        // Each map arrives as its size followed by that many key and value string pairs; a size of
        // 0 leaves the map empty.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            titles.put(key, value);
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            descriptions.put(key, value);
        }
        // The category list is a count followed by one string per entry, appended to the initially
        // empty list.
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            String value = in.readString();
            categories.add(value);
        }
    }

    public String getTitle(CategoryLang language) {
        // Uses the title stored under the language's id when present, e.g. titles {"sk":"Koncert"}
        // with id "sk" returns "Koncert", while id "en" or a null language returns the default
        // title.
        if (titles != null && language != null && language.getId() != null && titles.containsKey(language.getId())) {
            return titles.get(language.getId());
        }
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.imageThumb);
        dest.writeString(this.image);
        dest.writeDouble(this.price);
        dest.writeString(this.priceStr);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeParcelable(this.guide, flags);
        dest.writeTypedArray(this.attending, flags);
        dest.writeString(this.category);
        dest.writeString(this.lang);
        dest.writeLong(this.date);
        dest.writeLong(this.endDate);
        dest.writeLong(this.created);
        // A null map is written as size 0 with no entries, so it reads back as an empty map rather
        // than null.
        dest.writeInt(titles != null ? titles.size() : 0);
        if (titles != null && titles.size() > 0) {
            for (Map.Entry<String, String> entry : titles.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        dest.writeInt(descriptions != null ? descriptions.size() : 0);
        if (descriptions != null && descriptions.size() > 0) {
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        dest.writeInt(categories != null ? categories.size() : 0);
        if (categories != null) {
            for (String value : categories) {
                dest.writeString(value);
            }
        }
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Never returns an empty list: when no categories exist it adds the single category field, or
     * "other" if that is null, to the stored list itself, e.g. category "music" gives ["music"].
     * Because the list is modified, later calls and writeToParcel see that entry too.
     */
    public List<String> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        if (categories.size() == 0) {
            categories.add(category == null ? "other" : category);
        }
        return categories;
    }
}
