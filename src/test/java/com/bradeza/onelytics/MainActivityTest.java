/*
 * Checks MainActivity's list of placed widgets: the placeholder when there are none, a row drawn
 * from a widget's stored database row, a menu with settings but no help, and a screen view sent on
 * every resume. No API server is used here. Widget rows are written directly with DatabaseHandler,
 * and Analytics hits are read back from the Tracker log tag.
 */
package com.bradeza.onelytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bradeza.onelytics.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.bradeza.onelytics.objects.MWidget;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutWidgetsShowsThePlaceholder() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNoWidgets).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void listsEachPlacedWidgetWithItsStoredRow() {
        Host.setClockToNow();
        // The widget is placed first so the row belongs to a real widget id. The row stores design
        // 2, the name "Blog" and the current time as its refresh time.
        int widgetId = Host.placeWidget();
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addWidget(new MWidget(widgetId, "2001",
                "ana@example.com", 2, "Blog", Utils.getDateTime(), "ga%3Asessions"));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without a measure and layout pass the RecyclerView has no child rows to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        assertEquals(View.GONE, activity.findViewById(R.id.llNoWidgets).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("Blog", text(row, R.id.tvText));
        assertEquals("ana@example.com", text(row, R.id.tvEmail));
        assertEquals("2001", text(row, R.id.tvAnalyticsId));
        // The stored metric is shown as its label. Design 2 gives the design_blue background, as
        // it does on the widget itself in WidgetTest.
        assertEquals("Sessions", text(row, R.id.tvMetric));
        // The refresh time is now, and the clock was aligned, so the label reads "Today at".
        assertTrue(text(row, R.id.tvRefreshed).startsWith("Today at "));
        assertEquals(R.drawable.design_blue, shadowOf(row.findViewById(R.id.llIconHolder).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theMenuOpensSettingsAndHasNoHelp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        assertFalse(menu.findItem(R.id.action_help).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsAScreenViewOnEveryResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup resumes the activity once, and pause then resume does it a second time, so two
        // screen-view hits are expected.
        controller.pause().resume();

        long hits = ShadowLog.getLogsForTag(Tracker.TAG).stream()
                .filter(log -> log.msg.endsWith("screenview screen=MainActivity")).count();
        assertEquals(2, hits);
    }
}
