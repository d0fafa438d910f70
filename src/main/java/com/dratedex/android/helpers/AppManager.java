/*
 * Keeps the app's shared network client and stored state behind one lazily created instance bound
 * to the application context. The constructor builds a Retrofit client with 60-second connect,
 * read and write timeouts, Gson conversion and callbacks posted to the main looper, and Helper's
 * API calls reuse it. loadCategories instead makes a separate Http call against the same BASE_URL.
 * Persistent values live in the default SharedPreferences: the user as Base64 of its JSON,
 * categories as JSON, coordinates as raw double bits, plus language, city and purchase flags.
 * Categories are also cached in a field after the first read, while the list of own events exists
 * only in memory, and removeUserData wipes every stored key and that list.
 */
package com.dratedex.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratedex.android.App;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.City;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.User;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import sk.turn.http.Http;

public class AppManager {
    /**
     * Read once when the class loads; a JVM system property can override the endpoint, and
     * loadCategories appends its path directly to this value instead of going through Retrofit.
     */
    public static final String BASE_URL = System.getProperty("dratedex.baseUrl", "https://api.example/api/");
    /**
     * Keys in the default SharedPreferences file; PURCHASED_CITY is only a prefix, to which
     * setCityIsPurchased and isCityPurchased append a city identifier.
     */
    private static final String USER = "user";
    private static final String CATEGORIES = "categories";
    private static final String SELECTED_CITY_IDENTIFIER = "selectedCityIdentifier";
    private static final String SELECTED_CITY_NAME = "selectedCityName";
    private static final String LAST_KNOWN_LOCATION_LAT = "lastLocationLat";
    private static final String LAST_KNOWN_LOCATION_LNG = "lastLocationLng";
    private static final String SAVED_USER_DATA_TIMESTAMP = "savedUserDataTimeStamp";
    private static final String ABLE_TO_CREATE_EVENTS = "ableToCreateEvents";
    private static final String SELECTED_LANGUAGE = "selectedLanguage";
    private static final String PURCHASED_CITY = "purchasedCity";
    private static final String SELECTED_LANGUAGE_WAS_CHANGED = "selectedLanguageWasChanged";
    /**
     * Always the application context, because the private constructor is reached only through
     * getInstance, which passes context.getApplicationContext(), so the long-lived instance holds
     * no activity.
     */
    private Context mContext;
    private static AppManager sInstance;
    private SharedPreferences sharedPreferences;
    private Retrofit retrofit;
    /**
     * Held only in memory and never written to preferences; saveMyEvents keeps the caller's list
     * itself, so later changes through either reference show in both.
     */
    private ArrayList<Event> myEvents = new ArrayList<>();
    /**
     * Null until getCategories first reads preferences or loadCategories succeeds; afterwards
     * getCategories returns this same list without rereading storage.
     */
    private List<CategoryLang> categories;

    public Retrofit getRetrofit() {
        return retrofit;
    }

    private AppManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build())
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views, so they run on the main thread on any host, not only where
                // Retrofit recognises Android by its VM name.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public static AppManager getInstance(Context context) {
        // The first call fixes the instance; contexts passed on later calls are ignored.
        if (sInstance == null)
            sInstance = new AppManager(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Parses the stored value anew on each call: Base64-decodes it, reads the bytes as UTF-8 and
     * hands the JSON to User.fromJson, which gets null when nothing was ever stored and an empty
     * string after setUserData(null).
     */
    public User getUserData() {
        String usersJson = null;
        String userDataSaved = sharedPreferences.getString(USER, null);
        if (userDataSaved != null) {
            try {
                byte[] data = Base64.decode(userDataSaved, Base64.DEFAULT);
                usersJson = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return User.fromJson(usersJson);
    }

    /**
     * Serialises the user to JSON and encodes its UTF-8 bytes as Base64 with the same DEFAULT flag
     * getUserData decodes with; the save time is stamped even when the user is null.
     */
    public void setUserData(User userData) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String userJson = null;

        if (userData != null) {
            userJson = userData.toJson();
            try {
                byte[] data = userJson.getBytes("UTF-8");
                userJson = Base64.encodeToString(data, Base64.DEFAULT);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                userJson = null;
            }
        }

        editor.putLong(SAVED_USER_DATA_TIMESTAMP, System.currentTimeMillis());
        // A null or failed user is stored as an empty string rather than left absent, so the key
        // stays present and getUserData decodes it instead of seeing null.
        editor.putString(USER, userJson == null ? "" : userJson);
        editor.apply();
    }

    public List<CategoryLang> getCategories() {
        if (categories != null) return categories;

        // An unset key falls back to "[]", which parses to an empty list rather than null.
        String categoriesJson = sharedPreferences.getString(CATEGORIES, "[]");

        categories = new Gson().fromJson(categoriesJson, new TypeToken<List<CategoryLang>>() {
        }.getType());

        return categories;
    }

    /**
     * On HTTP 200 replaces both the memory cache and the stored copy, then runs the callback; any
     * other status is dropped, and a parse error (the callback then not run) or an exception from
     * the callback is printed and goes no further.
     */
    public void loadCategories(final Callable<Void> callback) {

        Http categoriesLoader = new Http(BASE_URL + "category/list", "GET");
        categoriesLoader.send(new Http.Listener() {
            @Override
            public void onHttpResult(Http http) {
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        CategoriesResponse response = http.getResponseObject(CategoriesResponse.class);
                        // Replacing the field as well as the stored JSON keeps getCategories,
                        // which prefers the field, in step with the server reply.
                        categories = response.categories;

                        sharedPreferences.edit()
                                .putString(CATEGORIES, new Gson().toJson(categories))
                                .apply();

                        callback.call();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Taken from a fresh parse of the stored user; null whenever getUserData returns null.
     */
    public CategoryLang[] getLangs(){
        User user = getUserData();

        if (user != null) {
            return user.langs;
        }
        return null;
    }

    /**
     * 0 when no user was ever saved or after removeUserData clears the key.
     */
    public Long getUserDataTimeStamp() {

        return sharedPreferences.getLong(SAVED_USER_DATA_TIMESTAMP, 0);
    }

    public void saveAbleToCreateEventsState(boolean state) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ABLE_TO_CREATE_EVENTS, state);
        editor.apply();
    }

    public boolean isAbleToCreateEventsState() {
        return sharedPreferences.getBoolean(ABLE_TO_CREATE_EVENTS, false);
    }

    /**
     * Parses the stored user twice, once for the null check and once to read the token; null
     * whenever getUserData returns null.
     */
    public String getAcToken() {
        String acToken = null;
        if (getUserData() != null) {
            acToken = getUserData().accessToken;
        }
        return acToken;
    }

    /**
     * clear() removes every key in the default preferences, not only the user: categories,
     * coordinates, language, selected city, purchase flags and the create-events state go too,
     * while the categories field keeps its in-memory list. commit() writes before returning,
     * unlike the apply() calls used elsewhere.
     */
    public void removeUserData() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
        removeMyEvents();
    }

    /**
     * SharedPreferences stores no doubles, so each coordinate is kept as the long holding its
     * exact IEEE 754 bits, and getLastKnownCoords turns them back without rounding, e.g. 48.1486
     * comes back as 48.1486.
     */
    public void saveLastKnownCoords(double lat, double lng) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_KNOWN_LOCATION_LAT, Double.doubleToRawLongBits(lat));
        editor.putLong(LAST_KNOWN_LOCATION_LNG, Double.doubleToRawLongBits(lng));
        editor.apply();
    }

    public double[] getLastKnownCoords() {
        double[] lastKnownCoords = new double[2];
        // Without a saved fix both defaults are the bits of 0.0, so the result is {0.0, 0.0};
        // index 0 is latitude, index 1 longitude.
        long lat = sharedPreferences.getLong(LAST_KNOWN_LOCATION_LAT, Double.doubleToLongBits(0.0));
        long lng = sharedPreferences.getLong(LAST_KNOWN_LOCATION_LNG, Double.doubleToLongBits(0.0));

        lastKnownCoords[0] = Double.longBitsToDouble(lat);
        lastKnownCoords[1] = Double.longBitsToDouble(lng);

        return lastKnownCoords;
    }

    public void saveMyEvents(ArrayList<Event> events) {
        myEvents = events;
    }

    public void saveMyEvent(Event event) {
        // Appends to whichever list is current, which after saveMyEvents is the caller's own list.
        myEvents.add(event);
    }

    public ArrayList<Event> getMyEvents() {
        return myEvents;
    }

    public void removeMyEvents() {
        myEvents = new ArrayList<>();
    }

    public void removeEventAtPosition(int position) {
        // Removes by index and shifts later events down; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        myEvents.remove(position);
    }

    public City getSelectedCity() {
        HashMap<String, City> cities = App.getCities(mContext);

        // The stored identifier is the key into the map from App.getCities; with nothing saved the
        // key is the empty string, and any key missing from the map gives null.
        String id = sharedPreferences.getString(SELECTED_CITY_IDENTIFIER, "");
        return cities.get(id);
    }

    public void saveSelectedCity(City city) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The city is remembered only by its IAB SKU, which getSelectedCity uses as the map key.
        editor.putString(SELECTED_CITY_IDENTIFIER, city.getIabSku());

        editor.apply();
    }

    public void setSelectedLanguage(CategoryLang categoryLang) {
        String categoryLangJSON = null;

        if (categoryLang != null) {
            categoryLangJSON = categoryLang.toJson();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The changed flag is raised on every call, null included; wasSelectedLanguage reads and
        // clears it.
        editor.putBoolean(SELECTED_LANGUAGE_WAS_CHANGED, true);
        // Putting null removes the key, so getSelectedLanguage then hands null to
        // CategoryLang.fromJson.
        editor.putString(SELECTED_LANGUAGE, categoryLangJSON == null ? null : categoryLangJSON);
        editor.apply();
    }

    public CategoryLang getSelectedLanguage() {
        String categoryLangJSON = sharedPreferences.getString(SELECTED_LANGUAGE, null);

        return CategoryLang.fromJson(categoryLangJSON);
    }

    /**
     * Read-and-reset: returns true once after a setSelectedLanguage call and false on later calls
     * until the language is set again.
     */
    public Boolean wasSelectedLanguage() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Boolean wasChanged = sharedPreferences.getBoolean(SELECTED_LANGUAGE_WAS_CHANGED, false);
        editor.putBoolean(SELECTED_LANGUAGE_WAS_CHANGED, false).apply();

        return wasChanged;
    }

    public void setCityIsPurchased(Boolean isPurchased, String identifier){
        // One boolean per city, stored under the prefix followed by the identifier; cities never
        // set read as false.
        sharedPreferences.edit().putBoolean(PURCHASED_CITY + identifier, isPurchased).apply();
    }

    public Boolean isCityPurchased(String identifier) {
        return sharedPreferences.getBoolean(PURCHASED_CITY + identifier, false);
    }

    /**
     * Gson target for the category/list reply, filled through http.getResponseObject; only its
     * categories field is read.
     */
    private static class CategoriesResponse {
        List<CategoryLang> categories;
    }
}
