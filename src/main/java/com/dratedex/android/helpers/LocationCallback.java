/*
 * Receives the city name from getLocationByRequest, or null when the request fails.
 */
package com.dratedex.android.helpers;

public interface LocationCallback {
    void cityLocalizedCallback(String name);
}
