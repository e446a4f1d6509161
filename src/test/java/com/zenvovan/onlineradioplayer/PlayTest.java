package com.zenvovan.onlineradioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTest extends AppTest {
    @Test
    public void playShowsTitleAndStopAddsTheMegabytes() throws Exception {
        AtomicInteger pcmBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        startWithStream();
        activity.findViewById(R.id.PlayStopButton).performClick();
        waitFor("playing", () -> lastStatus() == PlayerService.PlayerStatuses.Playing && pcmBytes.get() > 0);
        waitFor("title", () -> text(R.id.ArtistText).equals("Some Artist") && text(R.id.TitleText).equals("Some Title"));
        assertTrue(broadcasts.stream().anyMatch(i -> i.getSerializableExtra("STATUS") == PlayerService.PlayerStatuses.Connecting));
        assertTrue(broadcasts.stream().anyMatch(i -> i.getSerializableExtra("STATUS") == PlayerService.PlayerStatuses.Buffering));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Some Artist - Some Title", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        stream.streamTitle = "Other Artist - Other Title";
        waitFor("second title", () -> text(R.id.TitleText).equals("Other Title"));
        waitFor("megabytes", () -> !text(R.id.DownloadedTextView).equals("0.00 MB"));

        int stopAt = broadcasts.size();
        activity.findViewById(R.id.PlayStopButton).performClick();
        waitFor("stopped", () -> lastStatus() == PlayerService.PlayerStatuses.Stopped && !activity.isPlaying);
        Thread.sleep(300); // lets the decoder thread end
        idle();
        assertTrue("no Error after Stop", broadcasts.subList(stopAt, broadcasts.size()).stream().noneMatch(i -> i.getSerializableExtra("STATUS") == PlayerService.PlayerStatuses.Error));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getFloat("TotalMBDownloaded", 0) > 0.01f);
    }
}
