/*
 * Drives PlayerService through several control paths and checks the selection or playback state
 * that results. The paths are on-screen and notification buttons, media-session callbacks,
 * phone-state broadcasts, the phone permission request, audio focus and noisy-output events,
 * Bluetooth connections of the chosen autoplay device, and the back key. Most tests first call
 * startWithStream so that a local stream is selected. The Bluetooth tests store their own single
 * station and build the service themselves.
 */
package com.zenvovan.onlineradioplayer;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlsTest extends AppTest {
    private void notificationButton(int action) {
        // Sent as a global broadcast. The byte Action codes this test relies on are 1 for
        // previous, 2 for stop and 3 for next.
        app.sendBroadcast(new Intent("com.OnlineRadioPlayer.NotifyButtonsEvent").putExtra("Action", (byte) action));
        idle();
    }

    private void assertSelected(int index) {
        // Both the list's checked row and the URL the service will stream must follow the
        // selection.
        assertEquals(index, stations().getCheckedItemPosition());
        assertEquals(station(index).getURL(), service.get().StreamURL);
    }

    @Test
    public void prevAndNextWrapAndRestartPlayback() throws Exception {
        startWithStream();
        // From row 0, Prev wraps to the last row, 2, and Next from row 2 wraps back to 0.
        activity.findViewById(R.id.PrevStationButton).performClick();
        idle();
        assertSelected(2);
        activity.findViewById(R.id.NextStationButton).performClick();
        idle();
        assertSelected(0);
        notificationButton(3);
        assertSelected(1);
        notificationButton(1);
        assertSelected(0);
        // Two reflective reads go through the session's internal callback holder to reach the
        // MediaSession.Callback the service registered.
        MediaSession.Callback session = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get().mMediaSession, "mCallback"), "mCallback");
        session.onSkipToPrevious();
        idle();
        assertSelected(2);
        session.onSkipToNext();
        idle();
        assertSelected(0);
        // Switching stations restarts playback, so the stream reaches Playing before the stop and
        // pause paths are checked.
        waitFor("playing", () -> lastStatus() == PlayerService.PlayerStatuses.Playing);
        notificationButton(2);
        assertFalse(service.get().isPlaying);
        // onPlay and onPause are checked with no idle in between, so their effect on isPlaying
        // must be immediate.
        session.onPlay();
        assertTrue(service.get().isPlaying);
        session.onPause();
        assertFalse(service.get().isPlaying);
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        idle();
    }

    @Test
    public void callStopsPlaybackAndItsEndResumesIt() throws Exception {
        startWithStream();
        play();
        // Ringing stops playback. The later idle state must resume it because it was playing when
        // the call came.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(service.get().isPlaying);
        long callEnd = System.nanoTime();
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // The PHONE_STATE broadcast plus one idle must return within 0.5 s of real time, so
        // resuming must not block the main thread.
        assertTrue("the main thread does not wait", System.nanoTime() - callEnd < 500_000_000L);
        waitFor("resumed on screen", () -> service.get().isPlaying && activity.isPlaying);
        activity.findViewById(R.id.PlayStopButton).performClick();
        idle();
        // After the user has stopped playback, off-hook followed by idle must not restart it.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(service.get().isPlaying);
    }

    @Test
    public void phoneStatePermissionIsAskedAndItsGrantRestartsTheService() {
        // Denied before start, so the first MainActivity has to request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        start();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The started activity is a MainActivity intent with the request flag set. Building it
        // shows that this activity asks with the service's request code.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertTrue(ask.getBooleanExtra(PlayerService.PERMISSION_READ_PHONE_STATE_REQEST, false));
        MainActivity asking = Robolectric.buildActivity(MainActivity.class, ask).setup().get();
        assertEquals(PlayerService.PERMISSION_READ_PHONE_STATE_RQ_CODE, shadowOf(asking).getLastRequestedPermission().requestCode);
        // Granting the permission makes the asking activity stop PlayerService and start it again.
        asking.onRequestPermissionsResult(PlayerService.PERMISSION_READ_PHONE_STATE_RQ_CODE,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PlayerService.class.getName(), shadowOf(asking).getNextStoppedService().getComponent().getClassName());
        assertEquals(PlayerService.class.getName(), shadowOf(asking).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void focusLossStopsDuckLowersGainRestoresAndNoisyStops() throws Exception {
        startWithStream();
        play();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // Ducking lowers the player's _Volume field to 0.1. A focus gain restores 1.0 after two
        // idles, one second of looper time.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, (float) ReflectionHelpers.getField(service.get().NAP, "_Volume"), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        idle();
        assertEquals(1f, (float) ReflectionHelpers.getField(service.get().NAP, "_Volume"), 0);
        // A permanent focus loss stops playback; play() then restarts it so the noisy-output
        // broadcast has something to stop.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        idle();
        assertFalse(service.get().isPlaying);
        play();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service.get().isPlaying);
    }

    /** Serves a station on 127.0.0.1 and chooses the device at this address for autoplay, with A2DP on. */
    private BluetoothDevice chooseAutoplayDevice(String address) throws Exception {
        stream = new TestStream(0);
        storeStations(new RadioStation("Local", stream.url()));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // commit() writes synchronously, so the service created later sees the chosen address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_player_autoplay_dev_name", device.getAddress()).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        return device;
    }

    @Test
    public void chosenBluetoothDeviceStartsAndStopsPlayback() throws Exception {
        BluetoothDevice headset = chooseAutoplayDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // A connection from a device other than the chosen one must start nothing.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle();
        // No MainActivity runs in this test, so the started-service queue stays empty unless a
        // connection broadcast started PlayerService.
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra(PlayerService.BM_START_PARAM_DEVICE_CONNECTED, false));
        // The test creates the service from that intent itself, because Robolectric only records
        // startService calls.
        service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        waitFor("autoplay", () -> service.get().isPlaying);
        // Disconnecting the chosen device must stop playback.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        assertFalse(service.get().isPlaying);
    }

    @Test
    public void connectedA2dpSpeakerFoundAtStartStartsPlayback() throws Exception {
        BluetoothDevice speaker = chooseAutoplayDevice("00:11:22:33:44:77");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The speaker is already connected in the A2DP proxy, while the headset proxy lists no
        // devices.
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        start();
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // The system hands the profile proxies over after the service has started.
        service.get().BlueToothListener.onServiceConnected(BluetoothProfile.HEADSET, headset);
        service.get().BlueToothListener.onServiceConnected(BluetoothProfile.A2DP, a2dp);
        waitFor("autoplay", () -> service.get().isPlaying);
    }

    @Test
    public void backKeyMovesTheTaskToTheBack() {
        start();
        // Back is consumed: onKeyDown returns true, the task goes to the back and the activity is
        // not finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
