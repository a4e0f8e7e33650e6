/*
 * Checks Utils.getUpdated, which reads a widget's stored refresh time from the database and labels
 * it relative to today. Rows are written with the same "yyyy-MM-dd HH:mm:ss" pattern in the
 * default locale that this test parses. The expected labels end with the time in HH:mm.
 */
package com.bradeza.onelytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bradeza.onelytics.objects.MWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(context);
    private final SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat shown = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Before
    public void setClockToNow() {
        // Robolectric's clock is set to the real one, because the relative day labels and the
        // stored dates read different clocks.
        Host.setClockToNow();
    }

    @Test
    public void labelsTheRefreshTimeByDaysAgo() {
        Date now = new Date();
        // Each case uses its own widget id so rows do not overwrite each other. For example,
        // exactly one day back reads "Yesterday at" and seven days back reads "7 days ago at".
        assertEquals("Today at " + shown.format(now), updatedFor(1, now));
        Date yesterday = new Date(now.getTime() - DAY);
        assertEquals("Yesterday at " + shown.format(yesterday), updatedFor(2, yesterday));
        Date twoDaysAgo = new Date(now.getTime() - 2 * DAY);
        assertEquals("2 days ago at " + shown.format(twoDaysAgo), updatedFor(3, twoDaysAgo));
        Date weekAgo = new Date(now.getTime() - 7 * DAY);
        assertEquals("7 days ago at " + shown.format(weekAgo), updatedFor(4, weekAgo));
    }

    @Test
    public void anUnreadableTimeIsResetToNow() throws ParseException {
        // A refresh time that cannot be parsed is labelled as today. The row is rewritten with the
        // current time, which must be within 5000 ms of now.
        db.addWidget(new MWidget(5, "2001", "ana@example.com", 0, "Blog", "not a time", "ga%3Ausers"));

        assertEquals("Today at " + shown.format(new Date()), Utils.getUpdated(context, 5));
        long reset = stored.parse(db.getWidgetInfo(5).getWidgetRefreshed()).getTime();
        assertEquals(System.currentTimeMillis(), reset, 5000);
    }

    private String updatedFor(int widgetId, Date refreshed) {
        db.addWidget(new MWidget(widgetId, "2001", "ana@example.com", 0, "Blog", stored.format(refreshed), "ga%3Ausers"));
        return Utils.getUpdated(context, widgetId);
    }
}
