package com.bradeza.onelytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.ListPopupWindow;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import googleapis.AnalyticsApiServer;

/** What the phone and the network do around the app, for the tests and the example. */
final class Host {

    static final File SAMPLE_DATA = new File("stubs/googleapis/sample-data.json");

    private Host() {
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

    /** Taps the item with this label in the activity's shown popup list. */
    static void pick(Activity activity, String popupField, String label) {
        ListPopupWindow popup = ReflectionHelpers.getField(activity, popupField);
        ListAdapter items = popup.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(label)) {
                popup.performItemClick(i);
                return;
            }
        }
        fail("no item " + label);
    }
}
