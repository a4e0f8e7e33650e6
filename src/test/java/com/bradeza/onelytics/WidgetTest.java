/*
 * Exercises WidgetProvider and WidgetService on a placed widget, with two accounts, a local
 * AnalyticsApiServer and a connected mobile network by default. Tests write the widget's and the
 * user's rows directly through configured. They then send an update broadcast and run the service
 * start that the provider records. Texts, colours and backgrounds are read from the one widget
 * view that PartialUpdateShadow keeps current. Server responses are handled only when the main
 * looper is idled, which Host.waitFor does. This lets a test see the state before and after a
 * fetch.
 */
package com.bradeza.onelytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bradeza.onelytics.objects.MUser;
import com.bradeza.onelytics.objects.MWidget;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;

import googleapis.AnalyticsApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartialUpdateShadow.class)
public class WidgetTest {

    private static final String ANA = "ana@example.com";
    private static final String BEN = "ben@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    private AnalyticsApiServer api;
    private int widgetId;
    private View widget;

    @Before
    public void placeWidget() throws Exception {
        Host.setClockToNow();
        api = Host.startApi(Host.SAMPLE_DATA);
        Host.addGoogleAccount(ANA);
        Host.addGoogleAccount(BEN);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        widgetId = Host.placeWidget();
        // The view is fetched once. PartialUpdateShadow reapplies every later partial update onto
        // this same view, so reads through it see each update.
        widget = shadowOf(manager).getViewFor(widgetId);
        // Starting on a mobile network is what lets the require_wifi setting change the outcome.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void anUpdateDrawsTodaysNumberInTheWidgetsDesign() throws Exception {
        configured("90001", ANA, "ga%3Ausers", token(ANA));

        update();
        // Read before the looper is idled, the widget still shows the "refreshing" text.
        assertEquals(app.getString(R.string.refreshing), text(R.id.tvUpdated));
        Host.waitFor(() -> text(R.id.tvVisitors).equals("3"));

        assertEquals("Users", text(R.id.tvMetric));
        assertEquals("Blog", text(R.id.tvProfile));
        assertTrue(text(R.id.tvUpdated).startsWith("Today at "));
        int[] primary = app.getResources().getIntArray(R.array.design_textPrimary);
        int[] secondary = app.getResources().getIntArray(R.array.design_textSecondary);
        int[] border = app.getResources().getIntArray(R.array.design_border);
        // The colour arrays are indexed by the stored design, which is 2 here.
        assertEquals(primary[2], color(R.id.tvVisitors));
        assertEquals(secondary[2], color(R.id.tvUpdated));
        assertEquals(R.drawable.design_blue, shadowOf(widget.findViewById(R.id.llWidget).getBackground()).getCreatedFromResId());
        assertEquals(border[2], ((ColorDrawable) widget.findViewById(R.id.llSeparator).getBackground()).getColor());
        // The click listener is what starts a refresh when the widget is tapped.
        assertTrue(widget.findViewById(R.id.llWidget).hasOnClickListeners());
    }

    @Test
    public void bounceRateShowsAsAWholePercentage() throws Exception {
        configured("90004", BEN, "ga%3AbounceRate", token(BEN));

        update();
        Host.waitFor(() -> text(R.id.tvVisitors).equals("100%"));
        assertEquals("Bounce rate", text(R.id.tvMetric));
    }

    @Test
    public void tappingTheWidgetRefreshesItAndIsTracked() throws Exception {
        configured("90002", ANA, "ga%3Asessions", token(ANA));
        update();
        Host.waitFor(() -> text(R.id.tvVisitors).equals("3"));

        widget.findViewById(R.id.llWidget).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The default passed here is true, so the assertion holds only if the extra is present and
        // false.
        assertFalse(started.getBooleanExtra("updateRefresh", true));
        assertTrue(ShadowLog.getLogsForTag(Tracker.TAG).stream().anyMatch(log -> log.msg.endsWith("screen=Widget onClick")));
    }

    @Test
    public void removingTheWidgetDeletesItsRowsAndKeepsTheToken() throws Exception {
        configured("90001", ANA, "ga%3Ausers", token(ANA));

        // Deleting the widget must remove its row, which makes getWidgetInfo throw on the empty
        // cursor. The user's row and token stay.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();

        try {
            db.getWidgetInfo(widgetId);
            throw new AssertionError("the widget's row is still there");
        } catch (CursorIndexOutOfBoundsException expected) {
            assertTrue(db.ifUserExists(ANA));
        }
    }

    @Test
    public void settingsDecideWhetherAnUpdateFetches() throws Exception {
        configured("90001", ANA, "ga%3Ausers", token(ANA));
        // The extra is false when the provider lets the service fetch. It is true on mobile with
        // require_wifi set, and when there is no active network.
        assertFalse(updateRefreshOfNextUpdate());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("require_wifi", true).commit();
        assertTrue(updateRefreshOfNextUpdate());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertFalse(updateRefreshOfNextUpdate());

        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(updateRefreshOfNextUpdate());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // With enable_update off, even on wifi, the update refreshes the time label but leaves the
        // number empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_update", false).commit();
        update();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.tvUpdated).startsWith("Today at "));
        assertEquals("", text(R.id.tvVisitors));
    }

    @Test
    public void errorsShowTheQuestionMarkColour() throws Exception {
        // Design 2's secondary colour is the colour tvVisitors takes on an error.
        int questionMark = app.getResources().getIntArray(R.array.design_textSecondary)[2];
        // The test relies on this metric for view 90001 ending in an error from the server.
        configured("90001", ANA, "ga%3Apageviews", token(ANA));
        update();
        Host.waitFor(() -> color(R.id.tvVisitors) == questionMark);
        assertTrue(text(R.id.tvUpdated).startsWith("Today at "));

        // This second server answers every path with a 200 and the two bytes "{}", a body with no
        // totals.
        HttpServer withoutTotals = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        withoutTotals.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        withoutTotals.start();
        System.setProperty("googleapis.url", "http://127.0.0.1:" + withoutTotals.getAddress().getPort());
        try {
            // Switching back to the Users metric keeps the error colour away until the empty body
            // is handled. That shows the colour comes from this response and not from the earlier
            // error.
            db.updateWidget(widgetId, "90001", ANA, 2, "Blog", Utils.getDateTime(), "ga%3Ausers");
            update();
            assertNotEquals(questionMark, color(R.id.tvVisitors));
            Host.waitFor(() -> color(R.id.tvVisitors) == questionMark);
        } finally {
            withoutTotals.stop(0);
        }
    }

    @Test
    public void aStartWithNothingToFetchStopsTheService() {
        // The first start has no widget row. The second has a row but no active network. In both
        // cases the service must stop itself, and the placeholder token is never sent.
        assertTrue(stoppedBySelfAfterStart());
        configured("90001", ANA, "ga%3Ausers", "ya29.unused");
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(stoppedBySelfAfterStart());
    }

    @Test
    public void aRejectedTokenIsRenewedAndStored() throws Exception {
        String expired = token(ANA);
        // The expired token is stored as the user's. The update must renew it, draw the newUsers
        // total "2", and store a token that belongs to ANA.
        GoogleAuthUtil.expireToken(expired);
        configured("90001", ANA, "ga%3AnewUsers", expired);

        update();
        Host.waitFor(() -> text(R.id.tvVisitors).equals("2"));
        assertEquals(ANA, GoogleAuthUtil.getAccountOfToken(db.getUserToken(ANA)));
    }

    private void configured(String view, String email, String metric, String token) {
        // The widget is stored with design 2 and the name "Blog", and the user row is stored
        // alongside it.
        db.addWidget(new MWidget(widgetId, view, email, 2, "Blog", Utils.getDateTime(), metric));
        db.addUser(new MUser(email, token));
    }

    private String token(String email) throws Exception {
        // A token for the read-only Analytics scope.
        return GoogleAuthUtil.getToken(app, email, "oauth2:https://www.googleapis.com/auth/analytics.readonly");
    }

    /**
     * The home screen's update for this widget, and the service start that it leads to; the main
     * thread is left to the test, so that responses wait for Host.waitFor.
     */
    private void update() {
        sendUpdate();
        // The service start that the update broadcast recorded is run by hand.
        started(shadowOf(app).getNextStartedService());
    }

    /** The service as the system runs it for this start intent. */
    private WidgetService started(Intent start) {
        // The service is created and then given the start intent with start id 1, as the system
        // would do.
        WidgetService service = Robolectric.buildService(WidgetService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        return service;
    }

    /** Starts the service to fetch this widget's number, as the provider does; whether it stopped itself. */
    private boolean stoppedBySelfAfterStart() {
        // This intent carries no updateRefresh extra.
        Intent start = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return shadowOf(started(start)).isStoppedBySelf();
    }

    private boolean updateRefreshOfNextUpdate() {
        sendUpdate();
        // A missing extra reads as false.
        return shadowOf(app).getNextStartedService().getBooleanExtra("updateRefresh", false);
    }

    private void sendUpdate() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // Idling delivers the broadcast to WidgetProvider, which then records its service start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setNetwork(int type) {
        // A connected network of the given type, reported as available.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String text(int id) {
        return Host.text(widget, id);
    }

    private int color(int id) {
        // The colour the text view currently draws its text in, after any partial updates.
        return ((TextView) widget.findViewById(id)).getCurrentTextColor();
    }
}
