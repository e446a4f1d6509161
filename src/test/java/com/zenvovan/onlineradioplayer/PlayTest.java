/*
 * Plays the local test stream end to end, first through the whole app and then through
 * NetworkAudioPlayer alone. The first test follows the state broadcasts, the stream title on
 * screen and in the notification, the downloaded-megabytes counter and the release of the audio
 * track on stop. The second checks that replacing a session with a new Play and stopping each end
 * a session once, without error.
 */
package com.zenvovan.onlineradioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

import com.zenvovan.networkaudioplayer.NetworkAudioPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTest extends AppTest {
    @Test
    public void playShowsTitleAndStopAddsTheMegabytes() throws Exception {
        AtomicInteger pcmBytes = new AtomicInteger();
        AtomicInteger channels = new AtomicInteger();
        // Counts the PCM bytes written to any AudioTrack and keeps the channel count of the latest
        // write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            pcmBytes.addAndGet(data.length);
            channels.set(format.getChannelCount());
        });
        startWithStream();
        activity.findViewById(R.id.PlayStopButton).performClick();
        waitFor("playing", () -> lastStatus() == PlayerService.PlayerStatuses.Playing && pcmBytes.get() > 0);
        // The screen shows artist and title separately, while the notification joins them with " -
        // ".
        waitFor("title", () -> text(R.id.ArtistText).equals("Some Artist") && text(R.id.TitleText).equals("Some Title"));
        assertEquals("the mono stream plays on a mono track", 1, channels.get());
        activity.onPause();
        activity.onResume();
        idle();
        // Pausing and resuming the activity must not re-enable the station list while playing.
        assertFalse("the list stays locked while playing", stations().isEnabled());
        assertTrue(broadcasts.stream().anyMatch(i -> i.getSerializableExtra("STATUS") == PlayerService.PlayerStatuses.Connecting));
        assertTrue(broadcasts.stream().anyMatch(i -> i.getSerializableExtra("STATUS") == PlayerService.PlayerStatuses.Buffering));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Some Artist - Some Title", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        stream.streamTitle = "Other Artist - Other Title";
        waitFor("second title", () -> text(R.id.TitleText).equals("Other Title"));
        waitFor("megabytes", () -> !text(R.id.DownloadedTextView).equals("0.00 MB"));

        // Broadcast count before Stop, so the Error check covers only the broadcasts that follow.
        int stopAt = broadcasts.size();
        // Taken before Stop so the same track object can be checked once playback has ended.
        AudioTrack track = ReflectionHelpers.getField(service.get().NAP, "_LocalAudioTrack");
        activity.findViewById(R.id.PlayStopButton).performClick();
        waitFor("stopped", () -> lastStatus() == PlayerService.PlayerStatuses.Stopped && !activity.isPlaying);
        Thread.sleep(300); // lets the decoder thread end
        idle();
        assertTrue("no Error after Stop", broadcasts.subList(stopAt, broadcasts.size()).stream().noneMatch(i -> i.getSerializableExtra("STATUS") == PlayerService.PlayerStatuses.Error));
        // After Stop, the stored TotalMBDownloaded must exceed 0.01.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getFloat("TotalMBDownloaded", 0) > 0.01f);
        assertEquals("Stop releases the track", AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void playingAgainAndStoppingEndEachSessionOnce() throws Exception {
        AtomicInteger pcmBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        stream = new TestStream(0);
        NetworkAudioPlayer player = new NetworkAudioPlayer(new URL(stream.url()));
        List<Integer> ends = new CopyOnWriteArrayList<>();
        // Each session end is recorded as its code, negated when error is set; for example, an
        // error with code 3 is recorded as -3.
        player.setPlaybackCompleteListener((error, code) -> ends.add(error ? -code : code));
        player.Play();
        waitFor("first session plays", () -> pcmBytes.get() > 0);
        // A second Play while the first session is playing. pcmBytes is cleared afterwards, so the
        // next wait needs audio written after the restart.
        player.Play();
        pcmBytes.set(0);
        waitFor("second session plays", () -> pcmBytes.get() > 0);
        Thread.sleep(300); // lets the first session's threads end
        assertTrue(player.isPlaying());
        player.Stop();
        Thread.sleep(300);
        // Two clean ends with code 0: one for the replaced session and one for the stopped
        // session.
        assertEquals(Arrays.asList(0, 0), ends);
    }
}
