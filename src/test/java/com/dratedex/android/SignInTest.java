/*
 * Signs in through SignInActivity against the server. Skipping stores no user. The sign-in button
 * stores the server's user for the name set in the facebook.user system property, and signing in
 * again after removing the data must find the same server user.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestBase {

    private SignInActivity launch() {
        return Robolectric.buildActivity(SignInActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private User signInWithFacebook() throws Exception {
        SignInActivity activity = launch();
        activity.findViewById(R.id.sign_in_facebook_button).performClick();
        waitFor(activity::isFinishing);
        startNext(activity, TabBarActivity.class);
        return AppManager.getInstance(app).getUserData();
    }

    @Test
    public void facebookSignInStoresServersUserAndSkippingStoresNone() throws Exception {
        SignInActivity skipped = launch();
        skipped.findViewById(R.id.sign_in_skip_button).performClick();
        startNext(skipped, TabBarActivity.class);
        assertNull(AppManager.getInstance(app).getUserData());

        // The property is cleared in the finally block so later tests do not inherit the name.
        System.setProperty("facebook.user", "Eva Sign-In");
        try {
            User user = signInWithFacebook();
            assertEquals(SERVER.userIdByName("Eva Sign-In"), (long) user.id);
            assertEquals("Eva Sign-In", user.name);
            assertNotNull(user.accessToken);
            assertEquals(3, user.langs.length);

            AppManager.getInstance(app).removeUserData();
            // The second sign-in must map to the existing server user rather than create a new
            // one.
            assertEquals(user.id, signInWithFacebook().id);
        } finally {
            System.clearProperty("facebook.user");
        }
    }
}
