/*
 * Adds, edits, deletes and picks stations through the main activity's button, context menu and
 * dialogs, then checks the list, the validation toasts and the URL the player service plays.
 * recreateService replaces the service with a new instance and pauses and resumes the activity
 * between the destroy and the create. Counts and titles read after it therefore come from saved
 * state on a fresh service, not from the old one's memory.
 */
package com.zenvovan.onlineradioplayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StationsTest extends AppTest {
    private void recreateService() {
        service.destroy();
        activity.onPause();
        activity.onResume();
        createService();
    }

    @Test
    public void tappedStationIsThePlayedOne() throws Exception {
        startWithStream();
        // Position 1 picks the second station, whose URL is expected to be the stream URL followed
        // by 2.
        stations().performItemClick(null, 1, 1);
        activity.findViewById(R.id.PlayStopButton).performClick();
        idle();
        assertEquals(stream.url() + "2", service.get().StreamURL);
    }

    @Test
    public void addedStationIsSavedAndEmptyFieldsAddNothing() {
        start();
        activity.findViewById(R.id.addNewSationButton).performClick();
        saveStation("", "http://127.0.0.1:1/");
        assertTrue(ShadowToast.showedToast("The station title can't be empty"));
        activity.findViewById(R.id.addNewSationButton).performClick();
        // A URL of a single space is rejected like an empty one, and neither failed save changes
        // the count of 3.
        saveStation("New", " ");
        assertTrue(ShadowToast.showedToast("The station URL can't be empty"));
        assertEquals(3, stations().getCount());
        activity.findViewById(R.id.addNewSationButton).performClick();
        saveStation("New", "http://127.0.0.1:1/");
        // After the service is recreated, the new station is still there, appended at index 3.
        recreateService();
        assertEquals(4, stations().getCount());
        assertEquals("http://127.0.0.1:1/", station(3).getURL());
    }

    @Test
    public void deletingTheLastSelectedStationSelectsTheNewLast() {
        start();
        // Position 2 is the last of the three stations. The negative button cancels the delete, so
        // the count stays 3.
        contextMenu(2, R.id.stations_menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, stations().getCount());
        contextMenu(2, R.id.stations_menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, stations().getCount());
        // After the last row is deleted, the list's checked position and the service's selection
        // both move to 1, the new last index.
        assertEquals(1, stations().getCheckedItemPosition());
        assertEquals(1, service.get().getSelectedRadioStation());
    }

    @Test
    public void editedStationIsSavedAndPlayed() throws Exception {
        startWithStream();
        contextMenu(1, R.id.stations_menu_edit);
        // An empty URL on edit is refused, and the title stays "Second".
        saveStation("Edited", "");
        assertTrue(ShadowToast.showedToast("The station URL can't be empty"));
        assertEquals("Second", station(1).getTitle());
        contextMenu(1, R.id.stations_menu_edit);
        saveStation("Edited", stream.url() + "edited");
        // Reads the title view of the visible row, so the list on screen must have been redrawn,
        // not just the data behind it.
        assertEquals("Edited", ((android.widget.TextView) stations().getChildAt(1).findViewById(R.id.lvi_station_title)).getText().toString());
        activity.findViewById(R.id.PlayStopButton).performClick();
        idle();
        assertEquals(stream.url() + "edited", service.get().StreamURL);
        recreateService();
        assertEquals("Edited", station(1).getTitle());
    }
}
