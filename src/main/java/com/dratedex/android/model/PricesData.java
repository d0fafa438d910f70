/*
 * Holds a list of day strings and a list of priced items, each item a price with English and
 * Slovak labels.
 */
package com.dratedex.android.model;

import java.util.ArrayList;

public class PricesData {
    private ArrayList<String> days;
    private ArrayList<PriceItem> prices;

    public ArrayList<String> getDays() {
        return days;
    }

    public ArrayList<PriceItem> getPrices() {
        return prices;
    }

    /**
     * True only when the price list exists and has at least one item.
     */
    public boolean hasTicketsToBuy() {
        return prices != null && !prices.isEmpty();
    }

    public static class PriceItem {
        private double price;
        private String english;
        private String slovak;

        public double getPrice() {
            return price;
        }

        public String getEnglish() {
            return english;
        }

        public String getSlovak() {
            return slovak;
        }
    }
}
