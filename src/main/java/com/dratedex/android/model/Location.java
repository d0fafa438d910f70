package com.dratedex.android.model;

/**
 * A place name answered for a pair of coordinates.
 */
public class Location extends BaseModelObject {
    public String name;
}
