/*
 * Walks the user through configuring one home-screen widget and saves the result to the local
 * database. onCreate reads the widget id from the launching intent and adds a blank row for it. It
 * then opens the Google account picker. The chosen account gets an OAuth token in
 * RetrieveTokenTask, and getProfiles uses it to list the account's Analytics views. showViews and
 * showMetrics then let the user pick a view and a metric. getData fetches today's total for them,
 * after which the design pager shows live previews. The Create button writes the row, broadcasts
 * an update to WidgetProvider and returns RESULT_OK. Each step runs in a callback and leaves its
 * output in the activity's fields (email, token, view id, metric, total, names, design index) for
 * the next step, and any auth failure loops back to the token task.
 */
package com.bradeza.onelytics;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.bradeza.onelytics.objects.MUser;
import com.bradeza.onelytics.objects.MWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every step of the flow finishes in an asynchronous callback, so the choices made so far live in
 * instance fields rather than being passed from call to call.
 */
public class ConfigActivity extends AppCompatActivity {

    /**
     * Starts invalid so that getIdOfCurrentWidget can finish the activity when the launching
     * intent carries no usable widget id.
     */
    private int thisWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Sets both the number of preview pages and the number of indicator dots; instantiateItem
     * indexes the design resource arrays by page position 0 to NUM_PAGES - 1, so each of those
     * arrays needs at least this many entries.
     */
    private static final int NUM_PAGES = 9;
    private PagerAdapter mPagerAdapter;

    /**
     * The two request codes let onActivityResult tell the account picker's result apart from the
     * result of the consent screen.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    private static final int REQUEST_CODE_SIGN_IN_REQUIRED = 1001;

    /**
     * Token scope in the "oauth2:" form GoogleAuthUtil.getToken expects: the prefix followed by
     * space-separated scope URLs, here read-only and edit access to Analytics.
     */
    private static final String mScope = "oauth2:https://www.googleapis.com/auth/analytics.readonly https://www.googleapis.com/auth/analytics.edit";
    /**
     * One GET here returns accounts, their web properties and each property's views nested
     * together; getProfiles walks all three levels.
     */
    private static final String mSummaries = "https://www.googleapis.com/analytics/v3/management/accountSummaries";

    /**
     * tvViews and tvMetrics stay hidden until their step is reached, and each one opens the popup
     * list anchored to it.
     */
    private TextView tvViews, tvMetrics;
    private ListPopupWindow mListPopupWindowViews, mListPopupWindowMetrics;
    private Button btCreate;
    private EditText etCustomName;
    /**
     * Receives the blank widget row at start-up, the user row once a token arrives, and the full
     * widget row when Create is pressed.
     */
    private DatabaseHandler mDb;
    /**
     * Only one snackbar is tracked at a time; each step replaces it, so a later step dismisses
     * whatever an earlier step left showing.
     */
    private Snackbar mSnackbar;
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Account name returned by the picker; it is reused for every token request, the user row and
     * the widget row.
     */
    private String profileEmail;
    /**
     * Parallel lists filled by getProfiles: index i of each one describes the same view (display
     * name, view id, and "(property) view" label).
     */
    private ArrayList<String> profileNames, profileIds, propertyNames;
    /**
     * visitors holds today's total as the API's text, profileName comes from getData, and
     * dbProfileName is what the previews show and Create saves: the custom text when present,
     * otherwise profileName.
     */
    private String visitors, profileName, dbProfileName;
    /**
     * profileId is the selected view id, profileToken the bearer token sent by getHeaders, and
     * metric the already URL-encoded metric value taken from the metrics_ga array.
     */
    private String profileId, profileToken, metric;
    /**
     * Index of the design page last reported by the pager, saved with the widget; it stays 0, the
     * first page, until a scroll is reported.
     */
    private int widgetDesign;
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);

        // getSupportActionBar can return null when the theme has no action bar; the catch keeps
        // that from stopping the activity.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(getResources().getString(R.string.widget_configuration));
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);

        } catch (NullPointerException e) {
            Log.d("OneLyticsDebug", e.toString());
        }

        // Must exist before getIdOfCurrentWidget runs, because that method inserts the widget's
        // blank row.
        mDb = new DatabaseHandler(this);
        mCoordinatorLayout = findViewById(R.id.coordinatorLayout);

        btCreate = findViewById(R.id.btCreate);
        etCustomName = findViewById(R.id.etCustomName);
        tvViews = findViewById(R.id.tvView);
        tvMetrics = findViewById(R.id.tvMetric);

        Log.d("OneLyticsDebug", "MainActivity onCreate");
        // A widget host drops the new widget when configuration ends with RESULT_CANCELED, so
        // leaving before Create does not add a widget.
        setResult(RESULT_CANCELED);
        // Starts the chain: widget id, then account picker, then token, profiles, view, metric,
        // data and finally the design pager.
        getIdOfCurrentWidget(savedInstanceState);

        // The button is shown only after getData succeeds, so profileName, profileId and metric
        // are already set when this runs.
        btCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read directly here instead of trusting dbProfileName, which getData
                // may have reset to the API name after the user typed.
                if (etCustomName.getText().toString().isEmpty()) {
                    dbProfileName = profileName;
                } else {
                    dbProfileName = etCustomName.getText().toString();
                }
                // Fills the row that getIdOfCurrentWidget added for this id with the view,
                // account, design index, display name, current time and metric.
                mDb.updateWidget(thisWidgetId, profileId, profileEmail,
                        widgetDesign, dbProfileName, Utils.getDateTime(), metric);
                Log.e("OneLyticsDebug", "updateWidget " + " widgetid: " + thisWidgetId
                        + ", profileid: " + profileId
                        + ", profileemail: " + profileEmail);

                // An explicit update broadcast to WidgetProvider draws the new widget at once
                // rather than waiting for the next scheduled update.
                Intent intent = new Intent(getApplicationContext(), WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Pass this widget's id to the provider
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisWidgetId);
                // Trigger the widget update
                sendBroadcast(intent);
                // Returns RESULT_OK with the widget id and closes the activity.
                setResultDataToWidget(RESULT_OK);
            }
        });

        // Keeps dbProfileName in sync with the field and redraws the previews so the typed name
        // appears on every design.
        etCustomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field falls back to the API profile name, the same rule the Create
                // button uses.
                if (s.length() == 0) {
                    dbProfileName = profileName;
                } else {
                    dbProfileName = s.toString();
                }

                // The adapter is null until initDesignsPager runs; after that, getItemPosition
                // returning POSITION_NONE makes this rebuild every page with the new name.
                if (mPagerAdapter != null) mPagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the Analytics logo opens the service's web page in whatever app handles
        // ACTION_VIEW for that URL.
        ImageView ivAnalytics = findViewById(R.id.ivAnalyticsLogo);
        ivAnalytics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.google.com/analytics"));
                startActivity(i);
            }
        });
    }

    /**
     * Runs after each successful getData, so it can run more than once, for example when a new
     * view or metric is picked; the dots are cleared and old listeners removed so nothing piles
     * up.
     */
    private void initDesignsPager() {
        ViewPager mPager = findViewById(R.id.vpDesigns);
        mPager.setVisibility(View.VISIBLE);
        mPagerAdapter = new DesignsPagerAdapter(this);
        mPager.setAdapter(mPagerAdapter);

        // Final so that the page listener can hold on to this call's dots.
        final TextView[] pageDots = new TextView[NUM_PAGES];

        LinearLayout llDotsHolder = findViewById(R.id.llDotsHolder);
        // Removes the dots left by an earlier call before NUM_PAGES new ones are added.
        llDotsHolder.removeAllViews();

        // Each dot is a bullet character in a TextView, added inactive; the listener below turns
        // the current one active.
        for (int i = 0; i < NUM_PAGES; i++) {
            pageDots[i] = new TextView(this);
            pageDots[i].setText("•");
            pageDots[i].setTextSize(35);
            pageDots[i].setTextColor(getResources().getColor(R.color.page_dots_inactive));

            llDotsHolder.addView(pageDots[i]);
        }

        // Drops the listener from an earlier call, which would otherwise keep recolouring that
        // call's dots and keep writing widgetDesign.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page: while swiping from page 2 to page 3 it
                // stays 2 and becomes 3 only when page 3 fills the pager, so widgetDesign tracks
                // the page that is fully shown.
                widgetDesign = position;
                // Exactly one dot, the one at position, gets the active colour, and all others are
                // reset to inactive.
                for (int i = 0; i < NUM_PAGES; i++) {
                    try {
                        if (i == position) {
                            pageDots[i].setTextColor(getResources().getColor(R.color.page_dots_active));
                        } else {
                            pageDots[i].setTextColor(getResources().getColor(R.color.page_dots_inactive));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Puts the widget id into the result intent as the host expects, sets the given result and
     * finishes; only the Create button calls it, with RESULT_OK.
     */
    void setResultDataToWidget(int result) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisWidgetId);
        setResult(result, resultValue);
        Log.e("OneLyticsDebug", "MainActivity setResultDataToWidget result: "
                + result + ", result value: " + resultValue + ", thisWidgetId:" + thisWidgetId);
        finish();
    }

    /**
     * Opens the account chooser limited to accounts of type "com.google", with no account
     * preselected; the answer arrives in onActivityResult under REQUEST_CODE_PICK_ACCOUNT.
     */
    private void pickUserAccount() {
        Log.d("OneLyticsDebug", "pickUserAccount");
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, null, null, null, null);

        // If no activity can handle the chooser intent, the user is told and configuration ends
        // with the result still canceled.
        try {
            startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_google, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            Log.d("OneLyticsDebug", "onActivityResult REQUEST_CODE_PICK_ACCOUNT");
            if (resultCode == RESULT_OK) {
                Log.d("OneLyticsDebug", "onActivityResult REQUEST_CODE_PICK_ACCOUNT RESULT_OK");
                // The chosen account's name comes back in the KEY_ACCOUNT_NAME extra and is kept
                // for every later token request.
                profileEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // The network is checked before asking for a token; the retry action runs the task
                // directly, and a failure there is handled inside the task.
                if (Utils.isNetworkAvailable(this))
                    new RetrieveTokenTask().execute(profileEmail);
                else {
                    mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.network_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new RetrieveTokenTask().execute(profileEmail);
                                }
                            });
                    mSnackbar.show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("OneLyticsDebug", "onActivityResult REQUEST_CODE_PICK_ACCOUNT RESULT_CANCELED");
                mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.pick_account, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pickUserAccount();
                            }
                        });
                mSnackbar.show();
            }
        }
        // The consent screen came back approved, so the token is requested again for the same
        // account; any other result from it leads to nothing here.
        if (requestCode == REQUEST_CODE_SIGN_IN_REQUIRED && resultCode == RESULT_OK) {
            if (Utils.isNetworkAvailable(this))
                new RetrieveTokenTask().execute(profileEmail);
            else {
                mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.network_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new RetrieveTokenTask().execute(profileEmail);
                            }
                        });
                mSnackbar.show();
            }
        }
    }

    /**
     * Shows a progress snackbar, then GETs the account summaries with the current token. It
     * flattens every account, property and view into the three parallel lists and hands them to
     * showViews. A rejected token sends control to RetrieveTokenTask, which calls this method
     * again once it has a new token.
     */
    private void getProfiles() {
        mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.retrieving_profiles, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                mSummaries, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The lists are recreated on each response so that a retry starts empty rather
                    // than adding duplicates.
                    profileNames = new ArrayList<String>();
                    profileIds = new ArrayList<String>();
                    propertyNames = new ArrayList<String>();

                    Log.d("AuthApp", response.toString(4));

                    // org.json's getJSONArray throws when the key is missing, so an account or
                    // property lacking "webProperties" or "profiles" sends the whole response to
                    // the catch below.
                    JSONArray items = response.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject account = items.getJSONObject(i);
                        String accountId = account.getString("id");
                        Log.d("OneLyticsDebug", "accountId: " + accountId);

                        JSONArray webProperties = account.getJSONArray("webProperties");
                        for (int j = 0; j < webProperties.length(); j++) {
                            JSONObject webProperty = webProperties.getJSONObject(j);
                            String propertyName = webProperty.getString("name");

                            JSONArray profiles = webProperty.getJSONArray("profiles");
                            for (int k = 0; k < profiles.length(); k++) {
                                JSONObject profile = profiles.getJSONObject(k);
                                String profileName = profile.getString("name");
                                String profileId = profile.getString("id");
                                // The label joins property and view, e.g. property "Shop" and view
                                // "All Data" give "(Shop) All Data"; only the label list carries
                                // the property name.
                                propertyNames.add("(" + propertyName + ") " + profileName);
                                profileNames.add(profileName);
                                profileIds.add(profileId);
                            }
                        }
                    }

                    Log.d("OneLyticsDebug", "profileIds: " + profileIds.size());
                    Log.d("OneLyticsDebug", "profileNames: " + profileNames.size());
                    mSnackbar.dismiss();

                    if (Utils.isNetworkAvailable(ConfigActivity.this)) {
                        showViews();
                    } else {
                        mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.network_error, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showViews();
                                    }
                                });
                        mSnackbar.show();
                    }
                } catch (JSONException e) {
                    Log.d("OneLyticsDebug", e.toString());
                    mSnackbar.dismiss();
                    mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getProfiles();
                                }
                            });
                    mSnackbar.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("OneLyticsDebug", "Error: " + error.toString());
                // This matches only when the error's text is exactly the class name, which
                // Throwable.toString gives when the error has no message; the token task then
                // clears the refused token and calls getProfiles again.
                if (error.toString().equals("com.android.volley.AuthFailureError")) {
                    Log.d("OneLyticsDebug", "Requesting new token");
                    mSnackbar.dismiss();
                    new RetrieveTokenTask().execute(profileEmail);
                } else {
                    mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getProfiles();
                                }
                            });
                    mSnackbar.show();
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
        // The request goes on the app-wide queue, and Volley delivers both listeners on the main
        // thread, which is why they can touch views directly.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Builds a label-to-id map from the parallel lists; if two views have the same label, the
     * later id overwrites the earlier one and both entries select it.
     */
    private void showViews() {
        final HashMap<String, String> spinnerMap = new HashMap<>();
        for (int i = 0; i < propertyNames.size(); i++) spinnerMap.put(propertyNames.get(i), profileIds.get(i));

        tvViews.setVisibility(View.VISIBLE);
        mListPopupWindowViews = new ListPopupWindow(this);
        ArrayAdapter<String> viewsAdapter = new ArrayAdapter<String>(this, R.layout.list_item, propertyNames);
        mListPopupWindowViews.setAdapter(viewsAdapter);
        mListPopupWindowViews.setAnchorView(tvViews);
        // A modal popup takes touches outside itself to close, rather than passing them through to
        // the views below.
        mListPopupWindowViews.setModal(true);

        tvViews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListPopupWindowViews.show();
            }
        });

        // On a pick, the label is shown in bold, the view id is looked up by label, and a
        // checkmark is added. The metric prompt text is reset and the metric list is rebuilt, so
        // the user chooses the metric again for the new view.
        mListPopupWindowViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvViews.setText(Html.fromHtml("<b>View:</b> " + propertyNames.get(position)));
                profileId = spinnerMap.get(parent.getItemAtPosition(position).toString());
                mListPopupWindowViews.dismiss();
                tvViews.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.checkmark), null);
                tvMetrics.setText(getResources().getString(R.string.select_metric));
                showMetrics();
            }
        });
    }

    /**
     * The two string arrays are parallel: position i of metrics is the label the user sees and
     * position i of metrics_ga is the encoded API value stored in metric. The adapter's switch
     * also assumes the first five entries are users, new users, sessions, bounces and bounce rate.
     */
    private void showMetrics() {
        final String[] metricsArray = getResources().getStringArray(R.array.metrics);
        final String[] metricsGaArray = getResources().getStringArray(R.array.metrics_ga);
        tvMetrics.setVisibility(View.VISIBLE);
        // The checkmark is cleared because this runs again each time a new view is picked.
        tvMetrics.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mListPopupWindowMetrics = new ListPopupWindow(this);
        ArrayAdapter<String> metricsAdapter = new ArrayAdapter<String>(this, R.layout.list_item, metricsArray);
        mListPopupWindowMetrics.setAdapter(metricsAdapter);
        mListPopupWindowMetrics.setAnchorView(tvMetrics);
        mListPopupWindowMetrics.setModal(true);

        tvMetrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListPopupWindowMetrics.show();
            }
        });

        mListPopupWindowMetrics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvMetrics.setText(Html.fromHtml("<b>Metric:</b> " + metricsArray[position]));
                // Stores the API value, not the label, so getData can put it straight into the
                // query string.
                metric = metricsGaArray[position];
                mListPopupWindowMetrics.dismiss();
                tvMetrics.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.checkmark), null);
                if (Utils.isNetworkAvailable(ConfigActivity.this)) {
                    getData();
                } else {
                    mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.network_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getData();
                                }
                            });
                    mSnackbar.show();
                }
            }
        });
    }

    /**
     * A screen-view hit is sent on every resume, not only the first, so returning from the picker
     * or consent screen counts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OnelyticsApplication application = (OnelyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(ConfigActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Builds the query from the stored view id and metric for today only. For example, id 12345
     * with metric ga%3Asessions requests
     * ...ids=ga%3A12345&start-date=today&end-date=today&metrics=ga%3Asessions. On success it fills
     * visitors and profileName and opens the design step.
     */
    private void getData() {
        mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.retrieving_data, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.show();
        String viewUrl = "https://www.googleapis.com/analytics/v3/data/ga?ids=ga%3A"
                + profileId + "&start-date=today&end-date=today&metrics=" + metric;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                viewUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The totals are keyed by the unencoded name with a colon, so each case maps
                    // the encoded metric to its key; a metric outside these five leaves visitors
                    // as it was.
                    JSONObject totals = response.getJSONObject("totalsForAllResults");

                    switch (metric) {
                        case "ga%3Ausers":
                            visitors = totals.getString("ga:users");
                            break;
                        case "ga%3AnewUsers":
                            visitors = totals.getString("ga:newUsers");
                            break;
                        case "ga%3Asessions":
                            visitors = totals.getString("ga:sessions");
                            break;
                        case "ga%3Abounces":
                            visitors = totals.getString("ga:bounces");
                            break;
                        case "ga%3AbounceRate":
                            visitors = totals.getString("ga:bounceRate");
                            break;
                    }

                    // The API's view name replaces dbProfileName, so previews show it until the
                    // name field changes again; the Create button still reads the field itself.
                    JSONObject profileInfo = response.getJSONObject("profileInfo");
                    profileName = profileInfo.getString("profileName");
                    dbProfileName = profileName;
                    Log.d("OneLyticsDebug", "WidgetService getData updateWidgets visitors: " + visitors
                            + ", profile name: " + profileName);
                    mSnackbar.dismiss();
                    // Only at this point do the pager, the name field and the Create button
                    // appear, which guarantees that Create finds a view, a metric and a name.
                    initDesignsPager();
                    etCustomName.setVisibility(View.VISIBLE);
                    btCreate.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Log.d("OneLyticsDebug", "JSONException " + e.toString());
                    mSnackbar.dismiss();
                    mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getData();
                                }
                            });
                    mSnackbar.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("OneLyticsDebug", "Error: " + error.toString());
                // Same token refresh as in getProfiles, but a new token leads to getProfiles, not
                // back here, so the view and metric are picked again.
                if (error.toString().equals("com.android.volley.AuthFailureError")) {
                    Log.d("OneLyticsDebug", "onErrorResponse Requesting new token");
                    mSnackbar.dismiss();
                    new RetrieveTokenTask().execute(profileEmail);
                } else {
                    // Other failures show both a short toast and an indefinite snackbar whose
                    // retry repeats this request.
                    Toast.makeText(ConfigActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getData();
                                }
                            });
                    mSnackbar.show();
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
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Reads the widget id from the launching intent's extras and records a blank row for it. That
     * row gives the later updateWidget call something to fill in. It then opens the account
     * picker, or offers a retry when the network is down. Without extras, or with an invalid id,
     * the activity finishes with the canceled result.
     */
    void getIdOfCurrentWidget(Bundle savedInstanceState) {
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            thisWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // The blank row holds only the id and design 0; every other column stays null until
            // Create runs.
            mDb.addWidget(new MWidget(thisWidgetId, null, null,
                    0, null, null, null));
            Log.d("OneLyticsDebug", "MainActivity getIdOfCurrentWidget id: " + thisWidgetId);
            if (Utils.isNetworkAvailable(this))
                pickUserAccount();
            else {
                mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.network_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pickUserAccount();
                            }
                        });
                mSnackbar.show();
            }
        }
        // Catches both a missing extras bundle and an extra that was absent, which getInt turns
        // into INVALID_APPWIDGET_ID.
        if (thisWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
    }

    /**
     * Shows the help layout in a full-screen, untitled and cancelable dialog. The window is then
     * centred and FLAG_DIM_BEHIND is cleared so the screen behind is not dimmed; the changed
     * attributes only take effect once setAttributes is called.
     */
    private void showHelpDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_help);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
    }

    /**
     * Handles the help and settings items here and passes every other item, including the home
     * arrow, to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            showHelpDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The help item is made visible explicitly, so the menu always offers it on this screen
     * whatever the menu resource sets.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_help).setVisible(true);
        return true;
    }

    /**
     * Gets an OAuth token for the account passed to execute. onPreExecute and onPostExecute run on
     * the main thread and doInBackground on a worker thread. A new instance is needed for each try
     * because an AsyncTask executes only once.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {

        /** Set when doInBackground has already shown the user a way on: a retry or the consent screen. */
        private boolean failureAnswered;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.retrieving_auth, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }

        @Override
        protected String doInBackground(String... email) {
            // Only the first argument is used; every caller passes the chosen account's name.
            String accountName = email[0], token = null;
            Log.d("OneLyticsDebug", "RetrieveTokenTask email: " + accountName);
            Log.d("OneLyticsDebug", "RetrieveTokenTask scope: " + mScope);
            try {
                // A token the API refused is cleared first; else getToken gives it again from its
                // cache.
                if (profileToken != null) GoogleAuthUtil.clearToken(getApplicationContext(), profileToken);
                token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, mScope);
            } catch (IOException e) {
                // Network-level failure: the flag keeps onPostExecute from closing the activity,
                // and the retry snackbar starts a fresh task.
                Log.e("OneLyticsDebug", e.getMessage());
                failureAnswered = true;
                mSnackbar.dismiss();
                mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new RetrieveTokenTask().execute(profileEmail);
                            }
                        });
                mSnackbar.show();
            } catch (UserRecoverableAuthException e) {
                // This catch has to come before GoogleAuthException because that is its
                // superclass. The consent screen's answer returns to onActivityResult under
                // REQUEST_CODE_SIGN_IN_REQUIRED, which starts a new task.
                startActivityForResult(e.getIntent(), REQUEST_CODE_SIGN_IN_REQUIRED);
                failureAnswered = true;
                mSnackbar.dismiss();
            } catch (GoogleAuthException e) {
                // The flag stays false on this path, so onPostExecute receives a null token.
                Log.e("OneLyticsDebug", e.getMessage());
                mSnackbar.dismiss();
                mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new RetrieveTokenTask().execute(profileEmail);
                            }
                        });
                mSnackbar.show();
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            // A retry snackbar or the consent screen is already in place, so nothing more happens
            // here.
            if (failureAnswered) return;
            mSnackbar.dismiss();

            // Any other null token ends configuration with the result still canceled.
            if (token != null) {
                // The token is stored before getProfiles so that getHeaders sends it. A user row
                // is added only when none exists for this email, so a newer token is not written
                // to an existing row here.
                profileToken = token;
                Log.d("OneLyticsDebug", "RetrieveTokenTask token retrieved");
                if (!mDb.ifUserExists(profileEmail)) mDb.addUser(new MUser(profileEmail, token));

                if (Utils.isNetworkAvailable(ConfigActivity.this))
                    getProfiles();
                else {
                    mSnackbar = Snackbar.make(mCoordinatorLayout, R.string.network_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getProfiles();
                                }
                            });
                    mSnackbar.show();
                }
            } else {
                // Configuration ends here with the result still canceled.
                Toast.makeText(ConfigActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Sets RESULT_CANCELED together with the widget id as the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisWidgetId);
        setResult(RESULT_CANCELED, intent);
        super.onDestroy();
    }

    /**
     * Sets RESULT_CANCELED together with the widget id each time the activity is paused.
     */
    @Override
    protected void onPause() {
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisWidgetId);
        setResult(RESULT_CANCELED, intent);
        super.onPause();
    }

    /**
     * Builds one live preview per design. Each page takes its look from resource arrays indexed by
     * page position and its text from the activity's current fields. Because pages are rebuilt on
     * every notifyDataSetChanged, name changes show at once.
     */
    private class DesignsPagerAdapter extends PagerAdapter {

        LayoutInflater mLayoutInflater;
        Context mContext;

        public DesignsPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        // Forces all pages to be rebuilt on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's view as its key, so an identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater comes from the context passed to the constructor, and each page is
            // inflated without attaching so it can be added to the container below.
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            // Every array here is indexed by position, so each needs NUM_PAGES entries; a shorter
            // one would throw when its page is built.
            String[] titles = getResources().getStringArray(R.array.design_names);
            int[] textColorsPrimary = getResources().getIntArray(R.array.design_textPrimary);
            int[] textColorsSecondary = getResources().getIntArray(R.array.design_textSecondary);
            int[] borderColors = getResources().getIntArray(R.array.design_border);
            TypedArray designs = getResources().obtainTypedArray(R.array.design_drawables);

            TextView tvDesignName = itemView.findViewById(R.id.tvDesignName);
            tvDesignName.setText(titles[position]);

            Drawable design = designs.getDrawable(position);
            // The drawable is fetched before the TypedArray is recycled, since a recycled
            // TypedArray must not be read again.
            designs.recycle();
            RelativeLayout llWidget = itemView.findViewById(R.id.llWidget);

            llWidget.setBackground(design);

            TextView tvVisitors = itemView.findViewById(R.id.tvVisitors);
            TextView tvProfile = itemView.findViewById(R.id.tvProfile);
            TextView tvUpdated = itemView.findViewById(R.id.tvUpdated);
            TextView tvMetric = itemView.findViewById(R.id.tvMetric);

            LinearLayout llSeparator = itemView.findViewById(R.id.llSeparator);

            tvVisitors.setTextColor(textColorsPrimary[position]);
            tvProfile.setTextColor(textColorsPrimary[position]);
            tvUpdated.setTextColor(textColorsSecondary[position]);
            tvMetric.setTextColor(textColorsSecondary[position]);

            tvDesignName.setTextColor(borderColors[position]);
            llSeparator.setBackgroundColor(borderColors[position]);

            // Shows the custom name when one is typed, otherwise the API profile name.
            tvProfile.setText(dbProfileName);

            // metric is null before a metric is chosen, and the preview then keeps the layout's
            // own metric and total text.
            if (metric != null) {
                switch (metric) {
                    // Each case picks the label at the same index that metrics_ga holds for that
                    // value, so the preview shows the name the user picked.
                    case "ga%3Ausers":
                        tvMetric.setText(getResources().getStringArray(R.array.metrics)[0]);
                        tvVisitors.setText(visitors);
                        break;
                    case "ga%3AnewUsers":
                        tvMetric.setText(getResources().getStringArray(R.array.metrics)[1]);
                        tvVisitors.setText(visitors);
                        break;
                    case "ga%3Asessions":
                        tvMetric.setText(getResources().getStringArray(R.array.metrics)[2]);
                        tvVisitors.setText(visitors);
                        break;
                    case "ga%3Abounces":
                        tvMetric.setText(getResources().getStringArray(R.array.metrics)[3]);
                        tvVisitors.setText(visitors);
                        break;
                    case "ga%3AbounceRate":
                        // split takes a regular expression, so the dot is escaped; an unescaped
                        // "." would match every character and leave nothing. Values shorter than
                        // two characters, such as "7", are shown as "0%".
                        tvMetric.setText(getResources().getStringArray(R.array.metrics)[4]);
                        // Bounce rate is shown as its whole part plus "%":
                        // "42.857142857142854" gives "42%", "100.0" gives "100%" and "0.0" gives "0%".
                        if (visitors.equals("0.0") || visitors.length() < 2 || visitors.equals(null))
                            tvVisitors.setText("0%");
                        else tvVisitors.setText(visitors.split("\\.")[0] + "%");
                        break;
                }
            }

            // The page view itself is added to the pager and returned as its key for
            // isViewFromObject.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires pager_item's root view to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }

}
