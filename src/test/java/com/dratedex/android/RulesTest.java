/*
 * Checks app rules that run without the API server: which price strings Helper accepts, whether
 * User and Event survive a Parcel round trip, and how AppManager keeps and clears its stored
 * state. appManagerStoredState uses one shared AppManager, so each step sees what the previous
 * step left, and its last part depends on values saved earlier.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.City;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.User;
import com.google.gson.Gson;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class RulesTest extends AppTestBase {

    @Test
    public void priceValidity() {
        // Each price is also the assertion message, so a failure names its input. Whole numbers,
        // comma decimals and ranges are expected to pass.
        for (String price : new String[]{"10", "9,99", "5-7.50", "5,50-7,50"}) assertTrue(price, Helper.checkPriceValidity(price));
        for (String price : new String[]{"12abc", "1.234", "-5", "5-"}) assertFalse(price, Helper.checkPriceValidity(price));
    }

    /**
     * Comparing the Gson output of the parsed object and the rebuilt object checks every
     * serialized field without needing equals(). A field that writeToParcel and the creator
     * disagree on shows up as a JSON difference.
     */
    private static <T extends Parcelable> void assertParcelRoundTrip(String json, Class<T> type, Parcelable.Creator<T> creator) {
        Gson gson = new Gson();
        T object = gson.fromJson(json, type);
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so without this rewind createFromParcel would
        // read from there.
        parcel.setDataPosition(0);
        assertEquals(gson.toJson(object), gson.toJson(creator.createFromParcel(parcel)));
    }

    @Test
    public void eventAndUserParcelRoundTrips() {
        // The single quotes parse because Gson reads leniently here. The two languages carry both
        // values of state, so each value crosses the parcel.
        String user = "{'id':2,'name':'Jana','email':'j@x.sk','imageThumb':'aGk=','accessToken':'t',"
                + "'langs':[{'id':'sk','name':'Slovensky','state':true},{'id':'en','name':'English','state':false}]}";
        assertParcelRoundTrip(user, User.class, User.CREATOR);
        assertParcelRoundTrip("{'id':7,'title':'Jazz','titles':{'sk':'Džez'},'description':'Live',"
                + "'descriptions':{'de':'Live-Musik'},'imageThumb':'aGk=','image':'http://i/7.jpg','price':9.5,"
                + "'priceStr':'9,50','lat':48.14,'lng':17.1,'guide':" + user + ",'attending':[{'id':3,'name':'Pierre'}],"
                + "'category':'music','categories':['music','food'],'lang':'sk','date':100,'endDate':200,'created':50}",
                Event.class, Event.CREATOR);
    }

    @Test
    public void appManagerStoredState() {
        AppManager manager = AppManager.getInstance(app);
        User user = new Gson().fromJson("{'id':2,'name':'Jana Kováčová','accessToken':'t','langs':[{'id':'sk','name':'Slovensky'}]}", User.class);
        manager.setUserData(user);
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("user", null);
        // The user is kept under the key user as Base64 of its JSON in UTF-8. The accented name
        // checks that the charset is kept.
        assertEquals(user.toJson(), new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(user.toJson(), manager.getUserData().toJson());
        assertEquals("t", manager.getAcToken());
        manager.setUserData(null);
        assertNull(manager.getUserData());

        // A delta of 0 demands exact equality, so the coordinates must be stored without losing
        // precision.
        manager.saveLastKnownCoords(-33.8688197, 151.2092955);
        assertEquals(-33.8688197, manager.getLastKnownCoords()[0], 0);
        assertEquals(151.2092955, manager.getLastKnownCoords()[1], 0);

        manager.saveSelectedCity(new City("com.dratedex.android.at.vie", "Wien", 0, 0));
        // The saved name does not come back; the city is looked up by its id and named from string
        // resources.
        assertEquals(app.getString(R.string.cities_vienna), manager.getSelectedCity().getName());
        manager.saveSelectedCity(new City("com.dratedex.android.xx.unknown", "Nowhere", 0, 0));
        assertNull(manager.getSelectedCity());
        manager.saveSelectedCity(new City("com.dratedex.android.at.vie", "Wien", 0, 0));

        // The flag reads true once after a language is set, and false on the next read.
        assertFalse(manager.wasSelectedLanguage());
        manager.setSelectedLanguage(new CategoryLang("de", "Deutsch", false));
        assertTrue(manager.wasSelectedLanguage());
        assertFalse(manager.wasSelectedLanguage());

        // The user and the flag are set again so that removeUserData is seen clearing them along
        // with the city, language and coordinates.
        manager.setUserData(user);
        manager.saveAbleToCreateEventsState(true);
        manager.removeUserData();
        assertNull(manager.getUserData());
        assertNull(manager.getSelectedCity());
        assertNull(manager.getSelectedLanguage());
        assertFalse(manager.isAbleToCreateEventsState());
        assertEquals(0.0, manager.getLastKnownCoords()[0], 0);
    }
}
