package com.bradeza.onelytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;
import java.util.function.BooleanSupplier;

import googleapis.AnalyticsApiServer;

/** What the phone and the network do around the app, for the tests and the example. */
final class Host {

    static final File SAMPLE_DATA = new File("stubs/googleapis/sample-data.json");

    private Host() {
    }

    /**
     * The app stamps times with java.util.Date, which reads the real clock; DateUtils reads
     * Robolectric's, so the two are made to agree.
     */
    static void setClockToNow() {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
    }

    /** Starts the Analytics API stand-in and points the app at it. */
    static AnalyticsApiServer startApi(File data) throws Exception {
        AnalyticsApiServer api = new AnalyticsApiServer(data);
        System.setProperty("googleapis.url", api.getUrl());
        return api;
    }

    static void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(email, "com.google"));
    }

    /** Runs the main thread until the condition holds, while requests and tasks finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Places the app's widget on the home screen, which updates it at once, and lets that update's
     * service start go: the widget has no row yet.
     */
    static int placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // not started: the update came before the widget was configured
        }
        return widgetId;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Starts the configuration of a placed widget as the launcher does, and answers its account chooser. */
    static ConfigActivity startConfiguration(int widgetId, String account, int resultCode) {
        Intent start = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, start).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, resultCode,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        return activity;
    }

    /** Taps the offered view and metric with these labels (null: the first offered view). */
    static void chooseViewAndMetric(Activity activity, String view, String metric, boolean waitForPreviews)
            throws InterruptedException {
        TextView views = activity.findViewById(R.id.tvView);
        waitFor(() -> views.getVisibility() == View.VISIBLE);
        views.performClick();
        pick(activity, "mListPopupWindowViews", view);
        activity.findViewById(R.id.tvMetric).performClick();
        pick(activity, "mListPopupWindowMetrics", metric);
        if (waitForPreviews) waitFor(() -> activity.findViewById(R.id.btCreate).getVisibility() == View.VISIBLE);
    }

    /** Taps the item with this label in the activity's shown popup list. */
    static void pick(Activity activity, String popupField, String label) {
        ListPopupWindow popup = ReflectionHelpers.getField(activity, popupField);
        ListAdapter items = popup.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label == null || items.getItem(i).toString().equals(label)) {
                popup.performItemClick(i);
                return;
            }
        }
        fail("no item " + label);
    }
}
