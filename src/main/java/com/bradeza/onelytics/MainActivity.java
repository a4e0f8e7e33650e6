/*
 * Lists the widgets currently placed on the home screen. It asks AppWidgetManager for every id
 * bound to WidgetProvider and loads each stored row through DatabaseHandler. It then shows them in
 * a RecyclerView whose inner adapter turns the design index into a drawable and the metric code
 * into a label. When no widgets are placed, an empty-state layout is shown instead. The options
 * menu opens SettingsActivity, and every resume sends a screen view to the application's analytics
 * tracker.
 */
package com.bradeza.onelytics;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bradeza.onelytics.objects.MWidget;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * The same list instance is passed to WidgetAdapter, so rows added to it in onCreate are what
     * the adapter binds.
     */
    private List<MWidget> widgetList = new ArrayList<>();
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainActivity.this);
        // Ids come from the widgets the launcher holds, not from the database, so only widgets
        // still on the screen are listed.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(MainActivity.this, WidgetProvider.class));

        DatabaseHandler mDb = new DatabaseHandler(MainActivity.this);

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        // The adapter is attached while the list is still empty; the else branch fills it
        // afterwards.
        WidgetAdapter mAdapter = new WidgetAdapter(widgetList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        if(allWidgetIds.length == 0){
            LinearLayout llNoWidgets = findViewById(R.id.llNoWidgets);
            llNoWidgets.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setSubtitle(R.string.active_widgets);
            for (int i = 0; i < allWidgetIds.length; i++) {
                // Each id needs a matching widgets row, because getWidgetInfo throws when its
                // query finds none.
                MWidget widget = mDb.getWidgetInfo(allWidgetIds[i]);
                widgetList.add(widget);
            }
            // Reports the whole shared list as changed, since items were added after the adapter
            // was set.
            mAdapter.notifyDataSetChanged();
        }

        Log.d("OneLyticsDebug", "MainActivity onCreate");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Only the settings item is handled here; every other item, including the home icon, goes
        // to the base implementation.
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Obtain the shared Tracker instance.
        OnelyticsApplication application = (OnelyticsApplication) getApplication();
        // The cast needs the manifest's application class to be OnelyticsApplication. The tracker
        // is fetched on every resume and tagged with this activity's simple name.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(MainActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.MyViewHolder> {

        private List<MWidget> widgetList;
        /**
         * Obtained once per adapter; each widget's design value is used directly as an index into
         * it.
         */
        TypedArray designs = getResources().obtainTypedArray(R.array.design_drawables);

        /**
         * Holds the card's child views, so binding a recycled card does not repeat findViewById.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView tvText;
            public TextView tvEmail;
            public TextView tvAnalyticsId;
            public TextView tvMetric;
            public TextView tvRefreshed;
            public LinearLayout llIconHolder;

            public MyViewHolder(View view) {
                super(view);
                tvText = view.findViewById(R.id.tvText);
                tvEmail = view.findViewById(R.id.tvEmail);
                tvAnalyticsId = view.findViewById(R.id.tvAnalyticsId);
                tvMetric = view.findViewById(R.id.tvMetric);
                tvRefreshed = view.findViewById(R.id.tvRefreshed);
                llIconHolder = view.findViewById(R.id.llIconHolder);
            }
        }


        public WidgetAdapter(List<MWidget> widgetList) {
            this.widgetList = widgetList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_cardview, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            MWidget widget = widgetList.get(position);
            holder.tvText.setText(widget.getWidgetText());
            holder.tvEmail.setText(widget.getEmail());
            holder.tvAnalyticsId.setText(widget.getProfileId());
            // The refresh label is built by Utils.getUpdated from the database row, not from this
            // widget object. That call may rewrite the stored time when it cannot be parsed.
            holder.tvRefreshed.setText(Utils.getUpdated(MainActivity.this, widget.getWidgetId()));

            holder.llIconHolder.setBackground(designs.getDrawable(widget.getWidgetDesign()));

            // Metric codes are URL-encoded Analytics names, with %3A standing for the colon. Each
            // case picks the label at the same position in R.array.metrics, so that array must
            // keep the order users, new users, sessions, bounces, bounce rate. A code not listed
            // leaves tvMetric as it was.
            switch (widget.getWidgetMetric()) {
                case "ga%3Ausers":
                    holder.tvMetric.setText(getResources().getStringArray(R.array.metrics)[0]);
                    break;
                case "ga%3AnewUsers":
                    holder.tvMetric.setText(getResources().getStringArray(R.array.metrics)[1]);
                    break;
                case "ga%3Asessions":
                    holder.tvMetric.setText(getResources().getStringArray(R.array.metrics)[2]);
                    break;
                case "ga%3Abounces":
                    holder.tvMetric.setText(getResources().getStringArray(R.array.metrics)[3]);
                    break;
                case "ga%3AbounceRate":
                    holder.tvMetric.setText(getResources().getStringArray(R.array.metrics)[4]);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return widgetList.size();
        }
    }

}
