/*
 * Checks the toast shown for each way starting a stream can fail, and the reconnect after a
 * playing stream's host goes away and comes back on the same port. Failures are reached by
 * stepping through a list in which each station fails differently, then by removing the active
 * network.
 */
package com.zenvovan.onlineradioplayer;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ErrorTest extends AppTest {
    private void waitForToast(String text) throws InterruptedException {
        // reset clears the recorded toasts, so the next wait needs a new toast.
        waitFor(text, () -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    @Test
    public void eachFailureShowsItsToast() throws Exception {
        stream = new TestStream(0);
        stream.contentType = "text/html";
        // Binding to port 0 and closing the socket gives a local port with nothing listening, so
        // connections to it are refused.
        ServerSocket unused = new ServerSocket(0);
        unused.close();
        storeStations(new RadioStation("Html", stream.url()), new RadioStation("Closed", "http://127.0.0.1:" + unused.getLocalPort() + "/"), new RadioStation("Bad", "not a url"));
        start();
        activity.findViewById(R.id.PlayStopButton).performClick();
        waitForToast("Unsupported stream format.");
        // Next selects the following station and starts it, so each click reaches the next
        // failure.
        activity.findViewById(R.id.NextStationButton).performClick();
        waitForToast("The host is unreachable.");
        activity.findViewById(R.id.NextStationButton).performClick();
        waitForToast("Incorrect stream URL.");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.PlayStopButton).performClick();
        waitForToast("No internet connection.");
    }

    @Test
    public void droppedStreamReconnectsWhenTheHostIsBack() throws Exception {
        startWithStream();
        play();
        int port = stream.server.getLocalPort();
        stream.server.close();
        for (Socket client : stream.clients) {
            // A linger time of 0 makes close reset the connection instead of ending it normally.
            client.setSoLinger(true, 0);
            client.close();
        }
        waitFor("reconnect timer", () -> service.get().AutoPlayOnHostCombackTimer != null && !service.get().isPlaying && activity.isOnAutoReconnect);
        // Cleared so that lastStatus reflects only broadcasts sent after the host returns.
        broadcasts.clear();
        stream = new TestStream(port);
        waitFor("playing again", () -> lastStatus() == PlayerService.PlayerStatuses.Playing);
        assertEquals(null, service.get().AutoPlayOnHostCombackTimer);
    }
}
