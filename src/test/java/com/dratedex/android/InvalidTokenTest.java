/*
 * Checks that a token the server no longer accepts signs the user out as the tabs load, shows the
 * other-device toast and opens sign-in.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;

import com.dratedex.android.helpers.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InvalidTokenTest extends AppTestBase {

    @Test
    public void staleTokenSignsOutAndOpensSignIn() throws Exception {
        SERVER.invalidateTokens(signIn("Ivo Invalid").id);
        // All four tabs are created at once, so My list loads with the stale token.
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // Sign-out is awaited by polling until AppManager holds no user.
        waitFor(() -> AppManager.getInstance(app).getUserData() == null);
        assertEquals(app.getString(R.string.account_was_signed_in_on_another_device), ShadowToast.getTextOfLatestToast());
        startNext(tabs, SignInActivity.class);
    }
}
