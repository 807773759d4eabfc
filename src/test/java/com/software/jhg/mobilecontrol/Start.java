/*
 * Runs the app's launch inside Robolectric. It resolves the launcher intent to its activity class,
 * sets that activity up, then creates and starts the service from the intent the activity sent, as
 * the system would. It prints the four rule lines and the status line and saves the rendered
 * screen to target/start.png. It makes no assertions.
 */
package com.software.jhg.mobilecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric, as a phone's launcher would do it (README):
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launcher intent, which follows the manifest's launcher
        // entry instead of naming a class here.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // The system creates the service that the activity asked for.
        Intent service = shadowOf(app).getNextStartedService();
        // The service class and intent are taken from what the activity actually started.
        Robolectric.buildService((Class<MobileControlService>) Class.forName(service.getComponent().getClassName()), service)
                .create().startCommand(0, 1);

        int[] texts = {R.id.textViewWIFI, R.id.textViewBLUETOOTH, R.id.textViewVOLUMEN, R.id.textViewDATOS, R.id.textView5};
        for (int id : texts) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view already has its size from setup; the NATIVE graphics mode lets draw
        // produce real pixels in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress throws.
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Pantalla: target/start.png");
    }
}
