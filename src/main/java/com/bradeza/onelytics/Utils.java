/*
 * Static helpers for the widget code: connectivity checks through ConnectivityManager, the current
 * time as a string in the format the widgets table stores, and a relative last-updated label. The
 * label reads a widget's stored refresh time through DatabaseHandler and compares it with now.
 * When the stored text cannot be parsed, it writes the current time back and reports today.
 */
package com.bradeza.onelytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.Log;

import com.bradeza.onelytics.objects.MWidget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static final String TAG = "OneLyticsDebug";
    /**
     * Custom broadcast action that WidgetProvider treats like a standard widget update and also
     * reports as a click.
     */
    public static final String WIDGET_CLICK_UPDATE = "WidgetClickUpdate";

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null network info means there is no active network, so the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    public static boolean isWifiAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A connection over mobile data alone gives false here, which is what WidgetProvider's
        // Wi-Fi-only preference relies on.
        return ni != null
                && ni.isConnected()
                && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getDateTime() {
        // Must match sdfApiInput in getUpdated exactly, or stored timestamps stop parsing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getUpdated(Context context, int currentWidgetId) {

        String updated;

        Log.d(TAG, "Utils getUpdated WidgetID:" + currentWidgetId);

        DatabaseHandler mDb = new DatabaseHandler(context);
        SimpleDateFormat sdfApiInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdfPrintFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date dRefreshed;
        Date dToday;

        MWidget widget = mDb.getWidgetInfo(currentWidgetId);

        try {
            dRefreshed = sdfApiInput.parse(widget.getWidgetRefreshed());
            // Formatting and then parsing the current time drops its milliseconds, so both dates
            // have second precision.
            dToday = sdfApiInput.parse(getDateTime());

            long diffInMillies = dToday.getTime() - dRefreshed.getTime();
            // Integer division counts whole 24-hour spans, so a timestamp 75 hours old gives 3.
            int diffInDays = (int) (diffInMillies / DateUtils.DAY_IN_MILLIS);

            boolean today = isToday(dRefreshed);
            boolean yesterday = isYesterday(dRefreshed);
            boolean twoDaysAgo = isTwoDaysAgo(dRefreshed);

            // Calendar-day checks take precedence over the elapsed count. For example, a refresh
            // at 23:50 yesterday seen at 00:10 today is labeled yesterday, although diffInDays is
            // 0.
            if (today) {
                updated = context.getResources().getString(R.string.today_at, sdfPrintFormat.format(dRefreshed));
            } else if (yesterday) {
                updated = context.getResources().getString(R.string.yesterday_at, sdfPrintFormat.format(dRefreshed));
            } else if (twoDaysAgo) {
                updated = context.getResources().getString(R.string.days_ago, 2, sdfPrintFormat.format(dRefreshed));
            } else {
                updated = context.getResources().getString(R.string.days_ago, diffInDays, sdfPrintFormat.format(dRefreshed));
            }
            Log.d(TAG, "Utils getUpdated printDateFormat:" + sdfPrintFormat.format(dRefreshed));
        } catch (ParseException e) {
            // An unparseable timestamp is replaced in the database with the current time, so the
            // next call finds a valid value.
            mDb.updateWidgetRefreshed(currentWidgetId, getDateTime());
            updated = context.getResources().getString(R.string.today_at, sdfPrintFormat.format(new Date()));
        }

        return updated;

    }

    // utility function to test if a date is today
    public static boolean isToday(Date d) {
        return DateUtils.isToday(d.getTime());
    }

    // utility function to test if a date is yesterday
    public static boolean isYesterday(Date d) {
        // Adds one day and asks whether the result falls today. For example, 22:00 yesterday plus
        // 24 hours is 22:00 today, so the result is true.
        return DateUtils.isToday(d.getTime() + DateUtils.DAY_IN_MILLIS);
    }

    // utility function to test if a date is 2 days ago
    public static boolean isTwoDaysAgo(Date d) {
        return DateUtils.isToday(d.getTime() + DateUtils.DAY_IN_MILLIS * 2);
    }


}
