/*
 * Shared base for the app-level Robolectric tests: each test starts MainActivity and the
 * PlayerService it asks for, records the service's state broadcasts and drives the screen through
 * these helpers. Setup grants the install-time permissions before anything starts. Teardown
 * unregisters the recorder, destroys the service and closes the local stream server. UI helpers
 * call idle() so that main-looper tasks posted by clicks and worker threads run before assertions.
 */
package com.zenvovan.onlineradioplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: MainActivity from the launcher, then PlayerService from its
 * startService call, with the manifest's install-time permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    MainActivity activity;
    ServiceController<PlayerService> service;
    TestStream stream;
    /**
     * Every state intent the recorder receives, oldest first; lastStatus reads the newest.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void grantInstallPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopAll() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // service and stream stay null in tests that never start them, so each is torn down only
        // when set.
        if (service != null) {
            service.destroy();
        }
        if (stream != null) {
            stream.close();
        }
    }

    void start() {
        // setup() takes the activity through create, start and resume. Robolectric only records
        // the activity's startService call, so createService has to run the service itself.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        createService();
    }

    void createService() {
        // The intent MainActivity passed to startService becomes the service's intent, and
        // startCommand(0, 1) delivers it with no flags and start id 1.
        service = Robolectric.buildService(PlayerService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Only BM_PLAYER_STATE_CHANGED broadcasts are kept; the recorder is registered once the
        // service has been started.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(PlayerService.BM_PLAYER_STATE_CHANGED));
        idle();
    }

    void idle() {
        // Runs the main-looper tasks due within the next 500 ms of looper time, not wall time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times with 25 ms sleeps, about 15 s of real time. It idles after each
        // sleep so that results posted to the main looper by worker threads get delivered. The
        // final assert fails with the what message if the condition never held.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Presses Play and waits until the service reports Playing. */
    void play() throws InterruptedException {
        activity.findViewById(R.id.PlayStopButton).performClick();
        waitFor("playing", () -> lastStatus() == PlayerService.PlayerStatuses.Playing);
    }

    /** Stores the station list that PlayerService reads when it is created. */
    void storeStations(RadioStation... list) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getDir("data", Context.MODE_PRIVATE), "StationsList")))) {
            // Copied into an ArrayList so the serialized object is a java.util.ArrayList, not the
            // fixed-size list Arrays.asList returns.
            out.writeObject(new ArrayList<>(Arrays.asList(list)));
        }
    }

    /** Starts the app with a station served on 127.0.0.1 first, selected, and two others. */
    void startWithStream() throws Exception {
        // The three URLs differ by their suffix, so assertions on the service's StreamURL can tell
        // the stations apart.
        stream = new TestStream(0);
        storeStations(new RadioStation("Local", stream.url()), new RadioStation("Second", stream.url() + "2"), new RadioStation("Third", stream.url() + "3"));
        start();
    }

    /** Long-presses a row and picks an item of the context menu that opens. */
    void contextMenu(int row, int item) {
        // getChildAt counts visible rows only, so row equals the adapter position only while the
        // list is not scrolled.
        stations().showContextMenuForChild(stations().getChildAt(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Edit is the first entry of the menu dialog; any other item id picks the second.
        menu.getListView().performItemClick(null, item == R.id.stations_menu_edit ? 0 : 1, 0);
        idle();
    }

    /** Fills the open add/edit dialog and presses Save. */
    void saveStation(String title, String url) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ET_Station_Title)).setText(title);
        ((EditText) dialog.findViewById(R.id.ET_Station_URL)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    RadioStation station(int row) {
        return (RadioStation) stations().getItemAtPosition(row);
    }

    ListView stations() {
        return activity.findViewById(R.id.StationsList);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    PlayerService.PlayerStatuses lastStatus() {
        // Null until the first state broadcast arrives; otherwise the STATUS extra of the newest
        // one.
        return broadcasts.isEmpty() ? null : (PlayerService.PlayerStatuses) broadcasts.get(broadcasts.size() - 1).getSerializableExtra("STATUS");
    }
}
