/*
 * Application object that sets up the AppManager singleton and builds, at startup, a fixed catalog
 * of selectable cities keyed by each city's SKU. The catalog lives as long as the process and is
 * read through the static getCities, which resolves the App instance from any context. A
 * LinkedHashMap keeps the order of the addCity calls, and that is the order the city list shows.
 */
package com.dratedex.android;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.City;

import java.util.LinkedHashMap;

public class App extends MultiDexApplication {

    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoOV3qqLVXiQCojK2Atz11g2aZrbiQP8H9vvZKsYogap91XUmyOWzzSMw5OOpWZHb2PVZeIy4L1S3T18nAjRpYnDYFfTYkzjpWjN9jk2TYgiu/tEjNCVUkuwNsI+R0p4MFt9+yAg6H2bIn776HZx8jld0BkD1LoKXnVKuuH4WBOtkSIzwbMBrbDh5t18Dtl4RUK2FDLvdzNHLcmXLS/ifwOkAvynGJ86gy7k3D6gIVtSmm+TOiIBvFiBP8n3mR4HVJk/4ir9VlSwFyI23epc+2tpV1qogMPVu33epUbDyiQKSy3lQDujiEnJl9gMBe5UcHtWCF38ffOP9j9m7JiGixQIDAQAB";

    /**
     * Built once in onCreate and returned by getCities itself rather than a copy, so every caller
     * shares this one map.
     */
    private LinkedHashMap<String, City> cities;
    private AppManager appManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The AppManager singleton is obtained here with the application as its context.
        appManager = AppManager.getInstance(this);

        cities = new LinkedHashMap<>(10);
        // The "around me" entry is added first, so it heads the list, and has coordinates 0.0,
        // 0.0, unlike the fixed cities.
        addCity(new City("com.dratedex.android.aroundme", getString(R.string.cities_aroundme), 0.0, 0.0));
        addCity(new City("com.dratedex.android.de.ber", getString(R.string.cities_berlin), 52.520000, 13.404954));
        addCity(new City("com.dratedex.android.sk.bra", getString(R.string.cities_bratislava), 48.145403, 17.111316));
        addCity(new City("com.dratedex.android.hu.bud", getString(R.string.cities_budapest), 47.497912, 19.040235));
        addCity(new City("com.dratedex.android.ae.dub", getString(R.string.cities_dubai), 25.204849, 55.270783));
        addCity(new City("com.dratedex.android.ie.dub", getString(R.string.cities_dublin), 53.349805, -6.260310));
        addCity(new City("com.dratedex.android.pl.kra", getString(R.string.cities_krakow), 50.064650, 19.944980));
        addCity(new City("com.dratedex.android.it.mil", getString(R.string.cities_milan), 45.458626, 9.181873));
        addCity(new City("com.dratedex.android.fr.par", getString(R.string.cities_paris), 48.856614, 2.352222));
        addCity(new City("com.dratedex.android.it.rom", getString(R.string.cities_rome), 41.902701, 12.496235));
        addCity(new City("com.dratedex.android.cz.prg", getString(R.string.cities_prague), 50.087495, 14.421362));
        addCity(new City("com.dratedex.android.at.vie", getString(R.string.cities_vienna), 48.209125, 16.372908));
        addCity(new City("com.dratedex.android.sw.sto", getString(R.string.cities_stockholm), 59.3250451, 18.0348229));
        addCity(new City("com.dratedex.android.sk.tat", getString(R.string.cities_hightatras), 49.137614, 20.218659));
    }

    private void addCity(City city) {
        // The SKU is the key. A second city with the same SKU would replace the first one's value
        // but keep its original position.
        cities.put(city.getIabSku(), city);
    }

    public static LinkedHashMap<String, City> getCities(Context context) {
        // The cast requires the application context to be an App; until onCreate has run, the
        // field is null.
        return ((App) context.getApplicationContext()).cities;
    }
}
