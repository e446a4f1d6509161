/*
 * Checks a first launch: three default stations listed, the first titled Energy FM Australia, and
 * zero megabytes downloaded.
 */
package com.zenvovan.onlineradioplayer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {
    @Test
    public void firstRunShowsTheDefaultStations() {
        start();
        assertEquals(3, stations().getCount());
        assertEquals("Energy FM Australia", station(0).getTitle());
        assertEquals("0.00 MB", text(R.id.DownloadedTextView));
    }
}
