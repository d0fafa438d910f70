/*
 * Describes a city by SKU, name and coordinates, none of which can change after construction;
 * equality and hashing use only the SKU.
 */
package com.dratedex.android.model;

public class City {
    private String iabSku;
    private String name;
    private double lat, lng;

    public City(String iabSku, String name, double lat, double lng) {
        this.iabSku = iabSku;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public int hashCode() {
        return this.iabSku.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Two cities with the same SKU are equal even if their names or coordinates differ, which
        // keeps this consistent with hashCode.
        return o instanceof City && this.iabSku.equals(((City) o).iabSku);
    }

    @Override
    public String toString() {
        return name;
    }

    public String getIabSku() {
        return iabSku;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * True only when both coordinates are exactly zero.
     */
    public boolean isAroundMe() {
        return lat == 0 && lng == 0;
    }
}
