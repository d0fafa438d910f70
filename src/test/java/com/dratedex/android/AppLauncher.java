package com.dratedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric as the Android host sends the launcher intent, lets
 * the first screen come up against the API server in stubs/, prints its visible texts and saves a
 * screenshot to target/ (in Robolectric's native graphics mode, which the pom turns on where
 * Robolectric has a native build for the machine, x86-64 Linux). With -Dstart.user=NAME that Facebook user is signed in first, so the
 * launcher goes on to the tabs. Not a test: surefire runs it only when named with -Dtest.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user");
        if (user != null) signIn(user);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(SignInActivity.class, launcher).setup().get();
        if (activity.isFinishing()) activity = startNext(activity, TabBarActivity.class);
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(root)) System.out.println("  " + text);

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("No screenshot: Robolectric has no native graphics for " + System.getProperty("os.arch"));
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
