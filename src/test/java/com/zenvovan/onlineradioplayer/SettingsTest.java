/*
 * Drives the app under Robolectric through the options menu, the preference screens and the
 * notification preferences, and checks what reaches the player service, the default
 * SharedPreferences and the posted notifications. Each test first calls an inherited start helper,
 * so the main activity and the service exist before any click. The preference tests then build
 * MainPreferenceActivity on their own through open, so each screen is a separate activity. Steps
 * inside a test share state through those preferences and the inherited service field, so their
 * order matters.
 */
package com.zenvovan.onlineradioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zenvovan.onlineradioplayer.prefs.MainPreferenceActivity;
import com.zenvovan.onlineradioplayer.prefs.SeekBarPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    @Test
    public void optionsMenuOpensSettingsRestartsTheServiceAndAsksBeforeExit() throws Exception {
        startWithStream();
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        assertEquals(MainPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The shadow only records the stop request and destroys nothing, so the test destroys the
        // service itself and creates a new one to act out the restart before pressing play.
        shadowOf(activity).clickMenuItem(R.id.menu_service_restart);
        assertEquals(PlayerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        PlayerService old = service.get();
        service.destroy();
        createService();
        activity.findViewById(R.id.PlayStopButton).performClick();
        idle();
        assertTrue(service.get().isPlaying);
        // The replaced instance must have stopped, so only the new service is playing.
        assertFalse(old.isPlaying);

        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        // The exit dialog is answered twice: the negative button must leave the activity running,
        // and only the positive one finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * EXTRA_SHOW_FRAGMENT names the fragment class, so the activity opens straight on that screen
     * instead of the header list. The first fragment in the manager is taken as that screen.
     */
    private PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent(app, MainPreferenceActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        return (PreferenceFragment) Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get().getFragmentManager().getFragments().get(0);
    }

    @Test
    public void settingsScreensListPairedDevicesAndStoreTheDelay() {
        // Bluetooth state is set before start: one paired device named Headset, and the adapter
        // switched off so the first click on the device list takes the enable path.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        adapter.disable();
        start();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders fills the empty list directly, so the header order can be read: General
        // at 0, Player at 1.
        Robolectric.buildActivity(MainPreferenceActivity.class).setup().get().onBuildHeaders(headers);
        assertEquals("General", headers.get(0).getTitle(app.getResources()));
        assertEquals("Player", headers.get(1).getTitle(app.getResources()));
        assertTrue(open(MainPreferenceActivity.PreferenceFragmentGeneral.class).findPreference("prefs_locale") instanceof ListPreference);

        PreferenceFragment player = open(MainPreferenceActivity.PreferenceFragmentPlayer.class);
        ListPreference devices = (ListPreference) player.findPreference("pref_player_autoplay_dev_name");
        // With the adapter off, the list has no entries, and clicking it asks to enable Bluetooth
        // through ACTION_REQUEST_ENABLE instead of showing choices.
        assertEquals(0, devices.getEntries().length);
        devices.performClick(player.getPreferenceScreen());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(player.getActivity()).getNextStartedActivityForResult().intent.getAction());
        adapter.enable();
        // Once the adapter is on, a second click fills the entries from the bonded devices. The
        // dialog shows the name, but choosing item 0 stores the device address.
        devices.performClick(player.getPreferenceScreen());
        assertArrayEquals(new CharSequence[] {"Headset"}, devices.getEntries());
        ListView shown = ((android.app.AlertDialog) devices.getDialog()).getListView();
        assertEquals("Headset", shown.getAdapter().getItem(0).toString());
        shown.performItemClick(null, 0, 0);
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(headset.getAddress(), prefs.getString("pref_player_autoplay_dev_name", ""));

        SeekBarPreference delay = (SeekBarPreference) player.findPreference("pref_player_sleep_after_device_connected");
        // getView with no recycled view and a throwaway parent builds the preference's layout, so
        // the SeekBar at android.R.id.progress can be driven.
        SeekBar bar = delay.getView(null, new LinearLayout(app)).findViewById(android.R.id.progress);
        // setProgress is wrapped in start and stop tracking calls, like a drag. The service value
        // and the summary "5 s" are checked only after the stop.
        delay.onStartTrackingTouch(bar);
        bar.setProgress(5);
        delay.onStopTrackingTouch(bar);
        assertEquals(5, service.get().SleepTimeOnBTConnect);
        assertEquals("5 s", delay.getSummary().toString());
        // A SeekBarPreference built without attributes has no summary.
        assertNull(new SeekBarPreference(app).getSummary());
    }

    @Test
    public void notificationSettingsChangeThePostedNotification() {
        start();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first posted notification starts with three action buttons.
        assertEquals(3, notifications.getAllNotifications().get(0).actions.length);
        assertTrue("the channel is not blocked", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("OnlineRadioPlayerNC").getImportance() > NotificationManager.IMPORTANCE_NONE);
        // Each assertion follows commit directly without idling, so it relies on the preference
        // change having been handled by the time commit returns.
        prefs.edit().putBoolean("prefs_notify_show_notify", false).commit();
        assertEquals(0, notifications.size());
        prefs.edit().putBoolean("prefs_notify_show_notify", true).commit();
        assertEquals(1, notifications.size());
        // The value "1" removes the notification. "3" together with the control buttons turned off
        // posts it again with no actions, null or empty.
        prefs.edit().putString("prefs_notify_when_show", "1").commit();
        assertEquals(0, notifications.size());
        prefs.edit().putString("prefs_notify_when_show", "3").putBoolean("prefs_notify_show_control_buttons", false).commit();
        Notification n = notifications.getAllNotifications().get(0);
        assertTrue(n.actions == null || n.actions.length == 0);
    }
}
