/*
 * Runs the whole user path once against a local AnalyticsApiServer and prints what the user would
 * see: the configuration result, the widget after its service fetches, and the rows on the main
 * screen. System properties choose the data file, the account, the view, the metric and the custom
 * name. Their defaults are the sample data, the server's first account, the first offered view,
 * "Users" and no name. PartialUpdateShadow applies the widget's partial updates to its views, and
 * the printed widget text depends on that.
 */
package com.bradeza.onelytics;

import static com.bradeza.onelytics.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import googleapis.AnalyticsApiServer;

/**
 * A user places the widget and configures it, with Robolectric as the phone and the Analytics API
 * stand-in as the network; prints what the user then sees. Run it as the README says, with
 * -Ddata=, -Daccount=, -Dview=, -Dmetric= and -Dname= to choose.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartialUpdateShadow.class)
public class HomeScreenExample {

    @Test
    public void placeAndConfigureAWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The clock is aligned so that the "Today at" labels match the times the app stamps.
        Host.setClockToNow();
        AnalyticsApiServer api = Host.startApi(new File(System.getProperty("data", Host.SAMPLE_DATA.getPath())));
        String account = System.getProperty("account", api.firstAccount());
        Host.addGoogleAccount(account);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = Host.placeWidget();
        ConfigActivity config = Host.startConfiguration(widgetId, account, Activity.RESULT_OK);
        // A null view makes Host.pick take the first offered view.
        Host.chooseViewAndMetric(config, System.getProperty("view"), System.getProperty("metric", "Users"), true);
        ((EditText) config.findViewById(R.id.etCustomName)).setText(System.getProperty("name", ""));
        config.findViewById(R.id.btCreate).performClick();
        System.out.println("Configuration: " + (shadowOf(config).getResultCode() == Activity.RESULT_OK ? "created" : "canceled")
                + ", widget " + shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                + ", " + text(config.getWindow().getDecorView(), R.id.tvView)
                + ", " + text(config.getWindow().getDecorView(), R.id.tvMetric));

        // Idling delivers the update broadcast from Create to WidgetProvider. Robolectric only
        // records the service start it causes, so the service is built and started here with that
        // recorded intent.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View widget = shadowOf(manager).getViewFor(widgetId);
        // tvUpdated leaves the "refreshing" text once the fetch has been answered and drawn.
        Host.waitFor(() -> !text(widget, R.id.tvUpdated).equals(app.getString(R.string.refreshing)));
        System.out.println("Widget: " + text(widget, R.id.tvVisitors) + " | " + text(widget, R.id.tvMetric)
                + " | " + text(widget, R.id.tvProfile) + " | " + text(widget, R.id.tvUpdated));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Measuring and laying out the RecyclerView makes it create its rows. Only rows that fit
        // in 1080 by 1920 become children and are printed.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println("Main screen, " + main.getSupportActionBar().getSubtitle() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.tvText) + " | " + text(row, R.id.tvEmail) + " | "
                    + text(row, R.id.tvAnalyticsId) + " | " + text(row, R.id.tvMetric) + " | " + text(row, R.id.tvRefreshed));
        }
        api.stop();
    }
}
