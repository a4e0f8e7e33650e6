/*
 * Refreshes one home-screen widget with a single Google Analytics metric for today. onStartCommand
 * loads the widget's stored row and either only redraws its "updated" text or, when the network is
 * up, shows a refreshing state and queues a Volley GET that carries the stored bearer token. A
 * parsed response goes to updateWidgets, which styles the whole widget and hands it to
 * makeClickIntent to push and stop the service. An auth failure runs RetrieveTokenTask, which gets
 * a fresh token, stores it and calls getData again; other failures go to showQuestionMark. mDb is
 * set in onStartCommand and every later method reads through it, so they only work after a start
 * with a valid widget id.
 */
package com.bradeza.onelytics;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.CursorIndexOutOfBoundsException;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.bradeza.onelytics.objects.MWidget;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, unbound service that handles the widget id from each start intent and ends itself
 * with stopSelf on every finishing path.
 */
public class WidgetService extends Service {

    /**
     * Created anew on each start with a valid widget id and shared by the fetch, drawing and
     * token-refresh paths that follow that start.
     */
    private DatabaseHandler mDb;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is only reached through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the service in the foreground while a request is in flight; it leaves the
        // foreground when stopSelf runs after the widget is redrawn, or at once when there is
        // nothing to fetch.
        startForeground(1, new Notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("OneLyticsDebug", "WidgetService onStartCommand startId: " + startId);
        // The system can restart the service with a null intent, and any start without extras has
        // no widget to work on, so both cases just stop.
        if (intent != null && intent.getExtras() != null) {
            Log.d("OneLyticsDebug", "WidgetService onStartCommand intent.getExtras() != null");
            // A missing extra gives INVALID_APPWIDGET_ID, which is treated as having no widget to
            // update.
            final int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d("OneLyticsDebug", "WidgetService onStartCommand widgetId " + widgetId);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                try {
                    mDb = new DatabaseHandler(this);
                    // If reading the widget row throws CursorIndexOutOfBoundsException, the catch
                    // below logs it and stops the service.
                    MWidget mWidget = mDb.getWidgetInfo(widgetId);
                    String profileId = mWidget.getProfileId();
                    String userEmail = mWidget.getEmail();
                    // Either a stored profile id or a stored email is enough to go on; with
                    // neither there is nothing to query.
                    if ((profileId != null || userEmail != null)) {
                        // The "updateRefresh" extra asks only to redraw the "updated" text, with
                        // no network request.
                        if (intent.getExtras().getBoolean("updateRefresh")) {
                            updateRefresh(widgetId);
                        } else {
                            if (Utils.isNetworkAvailable(getApplicationContext())) {
                                // getData only queues the request, so showProgressBar draws the
                                // refreshing state before the response callback can run.
                                getData(widgetId);
                                showProgressBar(widgetId);
                            } else stopSelf();
                        }
                    } else stopSelf();
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.d("OneLyticsDebug", "onStartCommand  CursorIndexOutOfBoundsException " + e.toString());
                    stopSelf();
                }
            } else stopSelf();
        } else {
            Log.d("OneLyticsDebug", "WidgetService onStartCommand intent.getExtras() == null");
            stopSelf();
        }

        // Every path above either has stopped the service or leaves it running until a response,
        // error or token callback reaches stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The stored metric is already URL-encoded and goes into the query as it is: profile 123 with
     * metric "ga%3Asessions" gives
     * ids=ga%3A123&start-date=today&end-date=today&metrics=ga%3Asessions.
     */
    private void getData(final int currentWidgetId) {
        Log.d("OneLyticsDebug", "WidgetService getData widgetId: " + currentWidgetId);

        final MWidget mWidget = mDb.getWidgetInfo(currentWidgetId);
        final String profileId = mWidget.getProfileId();
        final String metric = mWidget.getWidgetMetric();
        // Captured once, so the Authorization header and the error path use the same token, and
        // the error path can hand exactly that token over to be cleared.
        final String profileToken = mDb.getUserToken(mWidget.getEmail());

        String viewUrl = "https://www.googleapis.com/analytics/v3/data/ga?ids=ga%3A" + profileId + "&start-date=today&end-date=today&metrics=" + metric;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                viewUrl, null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            // Totals are keyed by the decoded metric name, so each encoded code
                            // maps to its "ga:" key; a metric outside these five cases leaves
                            // visitors empty.
                            JSONObject response_totalsForAllResults = response.getJSONObject("totalsForAllResults");
                            String visitors = "";
                            switch (metric) {
                                case "ga%3Ausers":
                                    visitors = response_totalsForAllResults.getString("ga:users");
                                    break;
                                case "ga%3AnewUsers":
                                    visitors = response_totalsForAllResults.getString("ga:newUsers");
                                    break;
                                case "ga%3Asessions":
                                    visitors = response_totalsForAllResults.getString("ga:sessions");
                                    break;
                                case "ga%3Abounces":
                                    visitors = response_totalsForAllResults.getString("ga:bounces");
                                    break;
                                case "ga%3AbounceRate":
                                    visitors = response_totalsForAllResults.getString("ga:bounceRate");
                                    break;
                            }
                            // profileName is only logged, but it is read before updateWidgets, so
                            // a response without profileInfo ends in the JSONException branch and
                            // the widget is not updated.
                            JSONObject response_profileInfo = response.getJSONObject("profileInfo");
                            String profileName = response_profileInfo.getString("profileName");
                            updateWidgets(currentWidgetId, visitors, metric);
                            Log.d("OneLyticsDebug", "WidgetService getData updateWidgets visitors: " + visitors + ", profile name: " + profileName);

                        } catch (JSONException e) {
                            Log.d("OneLyticsDebug", "JSONException " + e.toString());
                            showQuestionMark(currentWidgetId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("OneLyticsDebug", "Error 128: " + error.toString());
                // This matches the exact string only when the error has no message, because
                // Throwable.toString appends ": " and the message when one is set; every other
                // error shows the error state.
                if (error.toString().equals("com.android.volley.AuthFailureError")) {
                    Log.d("OneLyticsDebug", "onErrorResponse Requesting new token");
                    // The widget id goes through as a string because the task takes String
                    // parameters; the refused token goes along to be cleared.
                    new RetrieveTokenTask().execute(mDb.getWidgetEmail(currentWidgetId), "" + currentWidgetId, profileToken);

                } else {
                    showQuestionMark(currentWidgetId);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + profileToken);
                return headers;
            }
        };

        // The request runs off the main thread; Volley delivers onResponse and onErrorResponse
        // back on the main thread.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    // Attaches a click intent handled by WidgetProvider
    // and pushes the views to the widget

    private void makeClickIntent(final int currentWidgetId, RemoteViews views, boolean isPartialUpdate) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        Intent clickIntent = new Intent(getApplicationContext(), WidgetProvider.class);
        clickIntent.setAction(Utils.WIDGET_CLICK_UPDATE);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
        clickIntent.putExtra("click", true);
        // The widget id is the request code, so each widget gets its own PendingIntent; extras do
        // not set PendingIntent identity, so with one shared code every widget would carry the
        // last id written by FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), currentWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.llWidget, pendingIntent);
        // A partial update merges only the views set here onto what the widget shows; a full
        // update replaces all of them, which updateWidgets needs because it sets every styled
        // field.
        if (isPartialUpdate) {
            appWidgetManager.partiallyUpdateAppWidget(currentWidgetId, views);
        } else {
            appWidgetManager.updateAppWidget(currentWidgetId, views);
        }
        // This is the normal end of both the refresh-only path and the full update path.
        stopSelf();
    }

    private void updateRefresh(int currentWidgetId) {
        // Only the "updated" text and click intent are set, and the partial update keeps the value
        // already shown.
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        views.setTextViewText(R.id.tvUpdated, Utils.getUpdated(getApplicationContext(), currentWidgetId));
        makeClickIntent(currentWidgetId, views, true);
    }

    private void showProgressBar(int currentWidgetId) {
        Log.d("OneLyticsDebug", "WidgetService showProgressBar WidgetID:" + currentWidgetId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        MWidget mWidget = mDb.getWidgetInfo(currentWidgetId);
        int designSelection = mWidget.getWidgetDesign();
        // designSelection indexes the design arrays, so it must be below their length; this state
        // takes its color from design_textPrimary_light.
        views.setTextColor(R.id.tvVisitors, getResources().getIntArray(R.array.design_textPrimary_light)[designSelection]);
        views.setTextViewText(R.id.tvUpdated, getResources().getString(R.string.refreshing));
        // No stopSelf here: the service keeps running until the queued request ends in an update
        // or error state.
        appWidgetManager.partiallyUpdateAppWidget(currentWidgetId, views);
    }

    /**
     * Error state: the value text stays as it is but turns to the secondary color, the "updated"
     * text is redrawn, and the service stops; the token task's catch blocks also call this from
     * its background thread.
     */
    private void showQuestionMark(final int currentWidgetId) {
        Log.d("OneLyticsDebug", "WidgetService showQuestionMark WidgetID:" + currentWidgetId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        MWidget mWidget = mDb.getWidgetInfo(currentWidgetId);
        int designSelection = mWidget.getWidgetDesign();
        int[] design_textSecondary = getResources().getIntArray(R.array.design_textSecondary);
        views.setTextColor(R.id.tvVisitors, design_textSecondary[designSelection]);
        views.setViewVisibility(R.id.tvVisitors, View.VISIBLE);
        views.setTextViewText(R.id.tvUpdated, Utils.getUpdated(getApplicationContext(), currentWidgetId));
        appWidgetManager.partiallyUpdateAppWidget(currentWidgetId, views);
        stopSelf();
    }

    private void updateWidgets(final int currentWidgetId, String visitors, String metric) {
        MWidget mWidget = mDb.getWidgetInfo(currentWidgetId);
        // The refresh time is stored before the views are built, ahead of the Utils.getUpdated
        // call below.
        mDb.updateWidgetRefreshed(currentWidgetId, Utils.getDateTime());
        int designSelection = mWidget.getWidgetDesign();

        Log.d("OneLyticsDebug", "WidgetService updateWidgets WidgetID:" + currentWidgetId);

        // Update widget's view
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        views.setTextViewText(R.id.tvProfile, mWidget.getWidgetText());
        views.setViewVisibility(R.id.tvVisitors, View.VISIBLE);
        views.setTextViewText(R.id.tvUpdated, Utils.getUpdated(getApplicationContext(), currentWidgetId));

        if (metric != null) {
            // Each case sets the label from the metrics array at index 0 to 4, in the same order
            // as the five metric codes; an unknown metric leaves label and value at their layout
            // defaults.
            switch (metric) {
                case "ga%3Ausers":
                    views.setTextViewText(R.id.tvMetric, getResources().getStringArray(R.array.metrics)[0]);
                    views.setTextViewText(R.id.tvVisitors, visitors);
                    break;
                case "ga%3AnewUsers":
                    views.setTextViewText(R.id.tvMetric, getResources().getStringArray(R.array.metrics)[1]);
                    views.setTextViewText(R.id.tvVisitors, visitors);
                    break;
                case "ga%3Asessions":
                    views.setTextViewText(R.id.tvMetric, getResources().getStringArray(R.array.metrics)[2]);
                    views.setTextViewText(R.id.tvVisitors, visitors);
                    break;
                case "ga%3Abounces":
                    views.setTextViewText(R.id.tvMetric, getResources().getStringArray(R.array.metrics)[3]);
                    views.setTextViewText(R.id.tvVisitors, visitors);
                    break;
                // Keeps the whole part, so "45.67" shows as "45%". "0.0" and values
                // shorter than two characters show "0%".
                case "ga%3AbounceRate":
                    // Shorten the percent value
                    if (visitors.equals("0.0") || visitors.length() < 2 || visitors.equals(null)) {
                        views.setTextViewText(R.id.tvVisitors, "0%");
                    } else {
                        // Splitting on an escaped dot keeps the whole part, and a value with no
                        // dot stays as it is, so "100" shows "100%".
                        String shortBounce = visitors.split("\\.")[0];
                        views.setTextViewText(R.id.tvVisitors, shortBounce + "%");
                    }

                    views.setTextViewText(R.id.tvMetric, getResources().getStringArray(R.array.metrics)[4]);
                    break;
            }
        }

        views.setViewVisibility(R.id.tvUpdated, View.VISIBLE);

        int[] design_textPrimary = getResources().getIntArray(R.array.design_textPrimary);
        int[] design_textSecondary = getResources().getIntArray(R.array.design_textSecondary);
        int[] design_border = getResources().getIntArray(R.array.design_border);

        // The TypedArray is recycled below only after the drawable id has been read from it.
        TypedArray design_drawables = getResources().obtainTypedArray(R.array.design_drawables);

        // Font size control
        Log.d("OneLyticsDebug", "updateWidgets tvVisitors length: " + visitors.length());
        // Lengths 1 to 3 get 28sp and 4 gets 22sp; any other length keeps the layout's size, and
        // for bounce rate the raw value is measured, so "45.67" (length 5) sets no size though
        // "45%" is shown.
        if (visitors.length() == 1) {
            views.setTextViewTextSize(R.id.tvVisitors, TypedValue.COMPLEX_UNIT_SP, 28);
        } else if (visitors.length() == 2) {
            views.setTextViewTextSize(R.id.tvVisitors, TypedValue.COMPLEX_UNIT_SP, 28);
        } else if (visitors.length() == 3) {
            views.setTextViewTextSize(R.id.tvVisitors, TypedValue.COMPLEX_UNIT_SP, 28);
        } else if (visitors.length() == 4) {
            views.setTextViewTextSize(R.id.tvVisitors, TypedValue.COMPLEX_UNIT_SP, 22);
        }

        views.setTextColor(R.id.tvProfile, design_textPrimary[designSelection]);
        views.setTextColor(R.id.tvVisitors, design_textPrimary[designSelection]);
        views.setTextColor(R.id.tvUpdated, design_textSecondary[designSelection]);
        views.setTextColor(R.id.tvMetric, design_textSecondary[designSelection]);
        // A design index with no drawable entry yields resource id 0.
        views.setInt(R.id.llWidget, "setBackgroundResource", design_drawables.getResourceId(designSelection, 0));
        views.setInt(R.id.llSeparator, "setBackgroundColor", design_border[designSelection]);

        Log.d("OneLyticsDebug", "updateWidgets updateWidgetRefreshed widgetid: " + currentWidgetId + ", getDateTime(): " + Utils.getDateTime());

        design_drawables.recycle();//Recycle typed array

        // This is a full update because every field of the widget has just been set.
        makeClickIntent(currentWidgetId, views, false);

    }

    /**
     * Takes the account email, the widget id as a string and the refused token, and yields a new
     * token or null.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes writes from
         * doInBackground visible in onPostExecute.
         */
        int currentWidgetId;

        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];
            currentWidgetId = Integer.parseInt(params[1]);
            // getToken takes "oauth2:" followed by space-separated scope URLs.
            String scopes = "oauth2:https://www.googleapis.com/auth/analytics.readonly https://www.googleapis.com/auth/analytics.edit";
            String token = null;
            try {
                // getToken blocks, which is why it runs in doInBackground and not on the main
                // thread. The stored token was refused, so it is cleared first; else getToken
                // gives the same cached token again.
                GoogleAuthUtil.clearToken(getApplicationContext(), params[2]);
                token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, scopes);
            } catch (IOException e) {
                Log.e("OneLyticsDebug", e.getMessage());
                showQuestionMark(currentWidgetId);
            } catch (UserRecoverableAuthException e) {
                showQuestionMark(currentWidgetId);
            } catch (GoogleAuthException e) {
                Log.e("OneLyticsDebug", e.getMessage());
                showQuestionMark(currentWidgetId);
            }
            return token;
        }

        @Override
        protected void onPostExecute(final String token) {
            super.onPostExecute(token);
            Log.e("OneLyticsDebug", "RetrieveTokenTask onPostExecute token received: " + (token != null));
            // On null the catch has already shown the error state, so nothing more happens;
            // otherwise the new token is stored for the widget's email and getData reads it back
            // from the database for the retry.
            if (token != null) {
                mDb.updateUser(mDb.getWidgetEmail(currentWidgetId), token);
                getData(currentWidgetId);
            }
        }
    }

}
