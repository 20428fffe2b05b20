/*
 * Runs the app once the way a launcher would, as a manual check rather than an assertion test. It
 * finds the launcher activity through the package manager, starts it with Robolectric and prints
 * the switch, the slider positions and the notification title. It then renders the window's decor
 * view into a PNG, and native graphics mode makes that drawing produce real pixels.
 */
package com.tool.nightmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would, prints what its screen holds and draws it into
 * target/screenshot.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity; otherwise this intent is null and the
        // next line fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is taken from the manifest by reflection, so the run follows whatever
        // the launcher would open; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> start =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();

        Switch onOff = activity.findViewById(R.id.on_off_switch);
        SeekBar light = activity.findViewById(R.id.seek_bar);
        SeekBar yellow = activity.findViewById(R.id.seek_yellow_bar);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Like MainActivityTest, this expects the notification under id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        System.out.println("Started " + start.getName());
        System.out.println("Switch: " + (onOff.isChecked() ? "on" : "off"));
        System.out.println("Light slider: " + light.getProgress() + " of " + light.getMax());
        System.out.println("Yellow slider: " + yellow.getProgress() + " of " + yellow.getMax());
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));

        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view after setup has laid it out; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist, as it does under a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn into target/screenshot.png");
    }
}
