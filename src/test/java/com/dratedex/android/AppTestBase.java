/*
 * Base for the Robolectric tests in this package. Before each test it clears the AppManager and
 * EventBus singletons and picks up the application. It signs users in by a plain HTTP POST to
 * SERVER, bypassing the app's Retrofit client, and stores the answer as the current user. waitFor
 * and waitForCalls poll the main looper until asynchronous results arrive. startNext follows the
 * activity a screen asked for, and visibleTexts reads what is on screen. SERVER is one static
 * instance shared by every subclass.
 */
package com.dratedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.User;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import okhttp3.OkHttpClient;

/**
 * Runs each test against the API server in stubs/ (see ServerTestRunner), from a fresh AppManager
 * and EventBus.
 */
@RunWith(ServerTestRunner.class)
public abstract class AppTestBase {
    protected static final ApiServer SERVER = ServerTestRunner.SERVER;

    protected App app;

    @Before
    public void resetStatics() throws Exception {
        // Both static fields are cleared by reflection, so instances left by an earlier test are
        // dropped. A renamed field throws NoSuchFieldException and fails every test at setup.
        setStatic(AppManager.class, "sInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        app = (App) RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round idles the main looper first, which runs posted callbacks, and only then
        // checks the condition. The 20 ms sleep leaves time for background threads, and the error
        // comes only once the ten seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's Retrofit calls are answered, and runs their callbacks. */
    protected void waitForCalls() {
        // A running count of zero means no call is still executing. The extra idle then runs
        // callbacks posted after the last check.
        waitFor(() -> ((OkHttpClient) AppManager.getInstance(app).getRetrofit().callFactory()).dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the named Facebook user in at the server and stores the answer as the app does. */
    protected User signIn(String name) throws Exception {
        // name is pasted into the JSON unescaped, so it must not contain a double quote or a
        // backslash.
        User user = new Gson().fromJson(post("user/login", "{\"token\":\"fb:" + name + "\"}"), User.class);
        // The stored user becomes the one the app acts as, so a test's last signIn decides the
        // current user.
        AppManager.getInstance(app).setUserData(user);
        return user;
    }

    protected static String post(String path, String json) throws Exception {
        // HttpURLConnection makes getInputStream throw for a status of 400 or more, so a failed
        // request propagates as an IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder body = new StringBuilder();
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) body.append(buffer, 0, n);
        }
        return body.toString();
    }

    /** Starts the activity that the last one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // An activity started through the application context is queued on the application rather
        // than on the activity, so both queues are tried.
        if (next == null) next = shadowOf(from.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + ", started " + next);
        // setup() takes the new activity through create, start and resume, as a real launch would.
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        return controller.get();
    }

    /** The texts of the TextViews (buttons included) on screen under the view, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown, or has no visible rectangle, is skipped along with all of its
        // children. Children are visited depth-first in index order.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
