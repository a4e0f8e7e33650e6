/*
 * Taps the first two preferences of SettingsActivity and checks that the default SharedPreferences
 * then hold enable_update switched off and require_wifi switched on, the keys WidgetProvider
 * reads.
 */
package com.bradeza.onelytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void tappingTheSettingsWritesTheKeysTheWidgetProviderReads() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = activity.getListView();

        tap(list, 0);
        tap(list, 1);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each default given to getBoolean is the opposite of the expected value, so a key that
        // was never written makes the assertion fail.
        assertFalse(preferences.getBoolean("enable_update", true));
        assertTrue(preferences.getBoolean("require_wifi", false));
    }

    private static void tap(ListView list, int position) {
        // performItemClick with the row's own view goes through the same path as a user's tap.
        // getView is called with no view to reuse.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
    }
}
