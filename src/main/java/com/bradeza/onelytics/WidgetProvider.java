/*
 * Turns app widget broadcasts into WidgetService starts, each carrying a widget id and a boolean
 * updateRefresh extra, and deletes a widget's stored rows when the widget is removed. Standard
 * updates reach onUpdate through the base class and are gated by the require_wifi and
 * enable_update preferences. Broadcasts that carry a single widget id, including the app's own
 * click action, are also handled directly in onReceive.
 */
package com.bradeza.onelytics;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * App widget provider that hands widget updates to WidgetService and
 * removes deleted widgets from the local database.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Each field is assigned inside the callback that uses it, so none carries state from one
     * broadcast to the next.
     */
    private DatabaseHandler mDb;
    private SharedPreferences mSp;
    private Tracker mTracker;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so that the base class still passes standard actions such as update and
        // delete to onUpdate and onDeleted.
        super.onReceive(context, intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d(Utils.TAG, "onReceive extras nije null");
            // Defaults to INVALID_APPWIDGET_ID, so broadcasts without a single id extra are
            // skipped below.
            int thisWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d(Utils.TAG, "onReceive thisWidgetId: " + thisWidgetId);
            Log.d(Utils.TAG, "onReceive intent action: " + intent.getAction());

            if (thisWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || intent.getAction().equals(Utils.WIDGET_CLICK_UPDATE)) {
                    // This path checks only connectivity, not the require_wifi or enable_update
                    // preferences that onUpdate reads.
                    if (Utils.isNetworkAvailable(context)) {
                        Log.d(Utils.TAG, "onReceive Connection");
                        updateWidgetService(context, thisWidgetId, false);
                    } else {
                        Log.d(Utils.TAG, "onReceive NO Connection");
                        updateWidgetService(context, thisWidgetId, true);
                    }

                    // Only the click action is reported to analytics; plain update broadcasts are
                    // not.
                    if (intent.getAction().equals(Utils.WIDGET_CLICK_UPDATE)) {
                        //tracking widget onClick with Google Analytics
                        OnelyticsApplication application = (OnelyticsApplication) context.getApplicationContext();
                        mTracker = application.getDefaultTracker();
                        mTracker.setScreenName("Widget onClick");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        mSp = PreferenceManager.getDefaultSharedPreferences(context);
        // When unset, the preferences default to Wi-Fi not required and updates enabled.
        Boolean wifiRequired = mSp.getBoolean("require_wifi", false);
        Boolean updateEnabled = mSp.getBoolean("enable_update", true);

        // updateRefresh is false only when updates are enabled, a network is connected, and either
        // Wi-Fi is not required or the active network is Wi-Fi. For example, with require_wifi on
        // over mobile data, true is sent.
        if (updateEnabled) {
            if (Utils.isNetworkAvailable(context)) {
                if (wifiRequired) {
                    Log.d(Utils.TAG, "onUpdate wifiRequired");

                    if (Utils.isWifiAvailable(context)) {
                        Log.d(Utils.TAG, "onUpdate WifiAvailable");
                        for (int aWidgetId : appWidgetIds) {
                            Log.d(Utils.TAG, "onUpdate widgetId: " + aWidgetId);
                            updateWidgetService(context, aWidgetId, false);
                        }
                    } else {
                        Log.d(Utils.TAG, "onUpdate no WifiAvailable");
                        for (int aWidgetId : appWidgetIds) {
                            Log.d(Utils.TAG, "onUpdate widgetId: " + aWidgetId);
                            updateWidgetService(context, aWidgetId, true);
                        }
                    }
                } else {
                    Log.d(Utils.TAG, "onUpdate NO wifiRequired");
                    for (int aWidgetId : appWidgetIds) {
                        Log.d(Utils.TAG, "onUpdate widgetId: " + aWidgetId);
                        updateWidgetService(context, aWidgetId, false);
                    }
                }
            } else {
                Log.d(Utils.TAG, "onUpdate NO Connection");
                for (int aWidgetId : appWidgetIds) {
                    Log.d(Utils.TAG, "onUpdate widgetId: " + aWidgetId);
                    updateWidgetService(context, aWidgetId, true);
                }
            }
        } else {
            //Widget updates are disabled
            Log.d(Utils.TAG, "onUpdate update disabled");
            for (int aWidgetId : appWidgetIds) {
                Log.d(Utils.TAG, "onUpdate widgetId: " + aWidgetId);
                updateWidgetService(context, aWidgetId, true);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // A new handler for each call; each deleteWidget opens and closes the database on its own.
        mDb = new DatabaseHandler(context);

        //delete widget information from local database
        for (int appWidgetId : appWidgetIds) {
            mDb.deleteWidget(appWidgetId);
            Log.d(Utils.TAG, "onReceive ACTION_APPWIDGET_DELETED widget deleted id: " + appWidgetId);
        }
    }

    private void updateWidgetService(Context context, int widgetId, boolean updateRefresh) {

        Intent intent = new Intent(context.getApplicationContext(), WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("updateRefresh", updateRefresh);
        // Above N_MR1 the platform limits starting plain services from the background, so
        // startForegroundService is used. The platform then expects WidgetService to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
