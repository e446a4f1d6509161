/*
 * Checks that the prefs_locale setting switches the UI strings. The first build shows English, and
 * a MainActivity built after RU is stored shows Russian on the Play button and in the options
 * menu.
 */
package com.zenvovan.onlineradioplayer;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class LanguageTest extends AppTest {
    @Test
    public void russianSettingShowsRussianStrings() {
        start();
        assertEquals("Play / Stop", ((Button) activity.findViewById(R.id.PlayStopButton)).getText().toString());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_locale", "RU").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Пуск / Стоп", ((Button) activity.findViewById(R.id.PlayStopButton)).getText().toString());
        // PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Настройки", menu.findItem(R.id.menu_preferences).getTitle().toString());
    }
}
