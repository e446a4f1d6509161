package com.zenvovan.onlineradioplayer;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunShowsDefaultStations() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(a).getNextStartedService();
        Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        ListView list = a.findViewById(R.id.StationsList);
        assertEquals(3, list.getCount());
        assertEquals("0.00 MB", ((TextView) a.findViewById(R.id.DownloadedTextView)).getText().toString());
    }
}
