package com.zenvovan.onlineradioplayer;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its Android host; not a test. The host's part: grant the
 * manifest's install-time permissions, launch MainActivity, run the PlayerService it starts, then
 * show the main screen (target/main-screen.png) and print the stations it lists.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Robolectric.buildService(PlayerService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ListView stations = activity.findViewById(R.id.StationsList);
        for (int i = 0; i < stations.getCount(); i++) {
            RadioStation station = (RadioStation) stations.getItemAtPosition(i);
            System.out.println(station.getTitle() + "  " + station.getURL());
        }
        System.out.println(((android.widget.TextView) activity.findViewById(R.id.DownloadedTextView)).getText());
    }
}
