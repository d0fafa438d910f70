/*
 * Checks where the launcher goes. With no stored user, SignInActivity stays open and shows its
 * sign-in button. With a stored user, it finishes at once and starts TabBarActivity on its first
 * page.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsSignInWithoutStoredUser() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(!activity.isFinishing());
        assertEquals(app.getString(R.string.sign_in_with_facebook), ((TextView) activity.findViewById(R.id.sign_in_facebook_button)).getText().toString());
    }

    @Test
    public void launcherOpensTabsOnAdviseWithStoredUser() throws Exception {
        signIn("Max Weber");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(activity.isFinishing());
        TabBarActivity tabs = startNext(activity, TabBarActivity.class);
        assertEquals(0, ((ViewPager) tabs.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
