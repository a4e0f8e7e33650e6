/*
 * Drives ConfigActivity through Robolectric against a local AnalyticsApiServer that serves the
 * sample data, with one Google account on the device and a widget already placed. Most tests call
 * Host.startConfiguration, which answers the account chooser with an account and a result code.
 * They then pick a view and a metric through the activity's popup lists and check the design
 * previews, the stored database row, the update broadcast and the activity result. The server is
 * started before each test and stopped after it, and its address goes into the googleapis.url
 * property that VolleySingleton reads.
 */
package com.bradeza.onelytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.bradeza.onelytics.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradeza.onelytics.objects.MWidget;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import googleapis.AnalyticsApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    private static final String ANA = "ana@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private AnalyticsApiServer api;
    private int widgetId;

    @Before
    public void placeWidget() throws Exception {
        api = Host.startApi(Host.SAMPLE_DATA);
        Host.addGoogleAccount(ANA);
        // Host.placeWidget drains the service start from the first update, so the widget has an id
        // but no database row when configuration begins.
        widgetId = Host.placeWidget();
    }

    @After
    public void stopApi() {
        // The googleapis.url property keeps the stopped server's address until the next startApi
        // overwrites it.
        api.stop();
    }

    @Test
    public void configuresAWidgetFromAccountToCreate() throws Exception {
        // RESULT_OK answers the chooser with ANA. Passing true to chooseViewAndMetric waits until
        // btCreate is visible, which is when the previews are drawn.
        ConfigActivity activity = Host.startConfiguration(widgetId, ANA, Activity.RESULT_OK);
        Host.chooseViewAndMetric(activity, "(Shop) Main", "Users", true);

        ViewPager pager = activity.findViewById(R.id.vpDesigns);
        // There are nine designs, each with one pager page and one dot in llDotsHolder.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(9, ((LinearLayout) activity.findViewById(R.id.llDotsHolder)).getChildCount());
        View white = page(pager, "White");
        // "3" is the Users total that the sample data gives this view. tvProfile shows the view's
        // name without the "(Shop)" part that the popup label carries.
        assertEquals("3", text(white, R.id.tvVisitors));
        assertEquals("Users", text(white, R.id.tvMetric));
        assertEquals("Main", text(white, R.id.tvProfile));

        EditText name = activity.findViewById(R.id.etCustomName);
        name.setText("My shop");
        // waitFor idles the main thread until the preview shows the custom name. Clearing the name
        // makes the preview fall back to the view's name.
        Host.waitFor(() -> text(page(pager, "White"), R.id.tvProfile).equals("My shop"));
        name.setText("");
        Host.waitFor(() -> text(page(pager, "White"), R.id.tvProfile).equals("Main"));

        // Page index 4 is the value the row later stores as its design.
        pager.setCurrentItem(4, false);
        activity.findViewById(R.id.btCreate).performClick();

        // With the name field empty, the stored text is the view's name. The metric is stored in
        // its encoded form, and the refresh time is set.
        MWidget row = new DatabaseHandler(app).getWidgetInfo(widgetId);
        assertEquals("90002", row.getProfileId());
        assertEquals(ANA, row.getEmail());
        assertEquals(4, row.getWidgetDesign());
        assertEquals("Main", row.getWidgetText());
        assertEquals("ga%3Ausers", row.getWidgetMetric());
        assertNotNull(row.getWidgetRefreshed());
        // getAccountOfToken maps the saved token back to ANA, which shows the stored token was
        // issued for that account.
        assertEquals(ANA, GoogleAuthUtil.getAccountOfToken(new DatabaseHandler(app).getUserToken(ANA)));

        // The first recorded broadcast must be the update aimed at WidgetProvider for this widget
        // id. After that, the activity finishes with RESULT_OK and returns the id, which is what a
        // launcher expects.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(WidgetProvider.class.getName(), update.getComponent().getClassName());
        assertEquals(widgetId, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void bounceRatePreviewsAsAWholePercentage() throws Exception {
        ConfigActivity activity = Host.startConfiguration(widgetId, ANA, Activity.RESULT_OK);
        Host.chooseViewAndMetric(activity, "(Shop) Main", "Bounce rate", true);

        // The sample data's bounce rate is drawn with no decimals and a "%" sign.
        assertEquals("66%", text(page(activity.findViewById(R.id.vpDesigns), "White"), R.id.tvVisitors));
    }

    @Test
    public void theLogoOpensAnalyticsAndTheMenuHelpAndSettings() {
        // The chooser is cancelled here, and the logo and the menu still respond.
        ConfigActivity activity = Host.startConfiguration(widgetId, ANA, Activity.RESULT_CANCELED);

        activity.findViewById(R.id.ivAnalyticsLogo).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.google.com/analytics", web.getDataString());
        // Creating the options menu on a RoboMenu lets the test read item visibility. Unlike in
        // MainActivity, help is visible here.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_help).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAWidgetIdFinishesCanceled() {
        // This start intent has no EXTRA_APPWIDGET_ID.
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCancelledChooserAsksToPickAnAccountAndRetries() {
        ConfigActivity activity = Host.startConfiguration(widgetId, ANA, Activity.RESULT_CANCELED);
        // The main looper is idled so that the snackbar is shown. Tapping its action must launch
        // the chooser again for a result.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.pick_account),
                text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anAccountWithoutATokenFinishesCanceled() throws Exception {
        // This account was never added to the AccountManager. waitFor covers the time the token
        // attempt takes before the activity finishes.
        ConfigActivity activity = Host.startConfiguration(widgetId, "nobody@example.com", Activity.RESULT_OK);

        Host.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aRejectedTokenIsRenewedAndConfigurationGoesOn() throws Exception {
        ConfigActivity activity = Host.startConfiguration(widgetId, ANA, Activity.RESULT_OK);
        TextView views = activity.findViewById(R.id.tvView);
        Host.waitFor(() -> views.getVisibility() == View.VISIBLE);
        // The current views popup object is kept, so the test can later tell when the activity has
        // built a new one.
        Object firstPopup = ReflectionHelpers.getField(activity, "mListPopupWindowViews");
        // The token expires: the API no longer accepts it, while the sign-in cache still holds it.
        String expired = ReflectionHelpers.getField(activity, "profileToken");
        GoogleAuthUtil.expireToken(expired);

        // Previews are not awaited here. The request with the expired token has to be rejected and
        // retried first.
        Host.chooseViewAndMetric(activity, "(Blog) All Web Site Data", "Sessions", false);
        // A replaced popup field means the views were fetched again. The token now held must
        // belong to ANA.
        Host.waitFor(() -> ReflectionHelpers.getField(activity, "mListPopupWindowViews") != firstPopup);
        assertEquals(ANA, GoogleAuthUtil.getAccountOfToken(ReflectionHelpers.getField(activity, "profileToken")));

        Host.chooseViewAndMetric(activity, "(Blog) All Web Site Data", "Sessions", true);
        // "4" is the Sessions total for the Blog view, fetched with the renewed token.
        assertEquals("4", text(page(activity.findViewById(R.id.vpDesigns), "White"), R.id.tvVisitors));
    }

    @Test
    public void anAccountAsksForConsentAndConfigurationGoesOnOnceGiven() throws Exception {
        // While consent is withheld, the activity launches a consent intent for a result instead
        // of going on.
        GoogleAuthUtil.setConsent(ANA, false);
        ConfigActivity activity = Host.startConfiguration(widgetId, ANA, Activity.RESULT_OK);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;

        GoogleAuthUtil.setConsent(ANA, true);
        // Consent is granted before the result returns, so the retry succeeds and the previews
        // appear.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Host.chooseViewAndMetric(activity, "(Shop) Main", "Users", true);
        assertFalse(activity.isFinishing());
    }

    /** The pager's page that previews the named design. */
    private static View page(ViewPager pager, String design) {
        // Only the pager's current child views are searched, not its adapter, so the named design
        // must be among the pages the pager has attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.tvDesignName).equals(design)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + design);
    }
}
