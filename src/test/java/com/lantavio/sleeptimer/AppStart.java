/*
 * Runs one Robolectric pass that follows the real first start. The launcher intent is read from
 * the manifest and the main activity is set up; the intro it starts for a result is then built,
 * accepted, and its result delivered back. The main screen is laid out at a fixed pixel size, its
 * visible texts are gathered by a depth-first walk, and the view is drawn into a bitmap using
 * native graphics.
 */
package com.lantavio.sleeptimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does: the manifest's launcher activity under the real
 * Application, the terms accepted with the accept button; prints the main screen's texts and saves
 * it as target/main-screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the launch intent rather than a fixed class, so the run
        // follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> main = Robolectric.buildActivity(launcher, launch).setup();
        // Robolectric only records activities started for a result, so the intro's intent is taken
        // from the shadow and built by hand.
        Intent introIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> intro = Robolectric.buildActivity(
                Class.forName(introIntent.getComponent().getClassName()).asSubclass(Activity.class), introIntent).setup();
        intro.get().findViewById(R.id.accept_button).performClick();
        // Results are not delivered either. receiveResult hands the intro's result code back so
        // the main activity continues past the intro.
        shadowOf(main.get()).receiveResult(introIntent, shadowOf(intro.get()).getResultCode(), null);

        // Runs everything posted on the main looper before the view is measured.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = main.get().getWindow().getDecorView();
        // 720 by 1280 pixels matches the configured 360 by 640 dp at xhdpi, where one dp is two
        // pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Main screen: " + texts);
        // The bitmap takes the decor view's laid-out size, 720 by 1280, and native graphics mode
        // gives it real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory the run starts from, and FileOutputStream
        // fails if the target directory does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        // The dial shows 45 min on a fresh start, as MainScreenTest also expects.
        assertTrue(texts.contains("45 min"));
    }

    /**
     * Walks depth-first in child order. A view that is not visible is skipped together with all
     * its children, and empty texts are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
