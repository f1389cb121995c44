package com.evnetix.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric hosts the app. The stub servers start on this machine,
 * the endpoints stored as the endpoint screen stores them point the app at them, the application
 * starts again to read them, and the manifest's launcher activity is launched, described and
 * photographed into target/showcase-start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShowcaseHost {

    @Test
    public void start() throws Exception {
        ShowcaseApplication application = (ShowcaseApplication) RuntimeEnvironment.getApplication();
        String webUrl = TestSupport.web().url();
        String sdkUrl = TestSupport.devices().url();
        System.out.println("Web API stand-in: " + webUrl + "\nDevice API stand-in: " + sdkUrl);
        application.getSharedPreferences(EndpointActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(EndpointActivity.KEY_WEB_URL, webUrl)
                .putString(EndpointActivity.KEY_SDK_URL, sdkUrl)
                .commit();
        application.onCreate();

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.await("the first frame", () -> true);

        View content = activity.getWindow().getDecorView();
        System.out.println("Showing: " + activity.getClass().getName());
        for (String text : TestSupport.texts(content)) {
            System.out.println("  text: " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        File png = new File("target/showcase-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
