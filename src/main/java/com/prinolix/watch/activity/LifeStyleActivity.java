/*
 * Shows a watch wearer's activity as a pager of chart pages: today, yesterday, each earlier day
 * that has data, the last week and the last month. Binding to MainService provides the data
 * service. callApi then fetches each range and hands the result to the shared ActivityBarChart.
 * The calculation callback moves mChartTypeInit to the next range and requests it, and a page is
 * added for each range that returns data. Most state is static and shared by the activity, its
 * pager adapter and the page fragments, so onCreate resets it. Each fragment reads its range from
 * chartOnPage at its position and pulls charts and totals from ActivityBarChart when resumed or
 * refreshed.
 */
package com.prinolix.watch.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.lifestyle.ActivityBarChart;
import com.prinolix.watch.lifestyle.ActivityBarChart.ChartType;
import com.prinolix.watch.lifestyle.BubbleChart;
import com.prinolix.watch.lifestyle.BubbleType;
import com.prinolix.watch.notification.MainService;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.prinolix.watch.utilities.FontManager;
import com.prinolix.watch.utilities.Preferences;
import com.prinolix.watch.utilities.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.achartengine.GraphicalView;

/**
 * Receives data-change events from the service, and acts as touch listener for the select-all text
 * in the action bar.
 */
public class LifeStyleActivity extends FragmentActivity implements ICDServiceCallbacks_v2.OnActivityDataChangedListener, View.OnTouchListener {

    /**
     * Replaced in onCreate by Util.getRandomTag; the static fragment code logs with it too.
     */
    private static String TAG = LifeStyleActivity.class.getSimpleName();
    /**
     * Set to the activity in onCreate; the static preference lookups and the notice dialog builder
     * use it.
     */
    private static Context mContext;
    /**
     * Position of the page last selected. filterAll uses it to pick the page, and fragments
     * compare it with the page count and with fragmentNumber.
     */
    private static int pageNumber;
    /**
     * Last position requested from the adapter's getItem.
     */
    private static int fragmentNumber;
    private static ViewPager lifestylePager = null;
    private static LifeStylePageAdapter lifeStylePageAdapter = null;
    private static FontManager mFontManager;
    /**
     * True from a request the service accepted until its data callback. While it is set, the
     * no-data view shows a progress bar instead of the empty message.
     */
    private static boolean mIsRetrievingData = false;
    private static ICDService mCDLib;
    /**
     * Latest data returned; updateBarCharts passes it to the calculation.
     */
    private static List<CDUserActivityData> mActivityData;
    private static ActivityBarChart mActivityBarChart = null;
    /**
     * Range currently being requested. The chain runs TODAY, YESTERDAY, PAST_DAY repeated,
     * LAST_WEEK, LAST_MONTH. Null means no chain is running, which is the only state in which
     * onActivityDataChanged starts a new request.
     */
    private static ChartType mChartTypeInit;
    /**
     * Cleared by any empty or null result. While it is true, the past-day step keeps requesting
     * one more day back.
     */
    private static boolean isDailydataAvailable;
    /**
     * This and the next field hold the start and end midnights last used for YESTERDAY or
     * PAST_DAY. Each PAST_DAY request steps both back one day, so a YESTERDAY request must come
     * first to set them.
     */
    private static Calendar startDatePastCalendar;
    private static Calendar endDatePastCalendar;
    /**
     * Counts past days that returned data; reset when the chain moves from YESTERDAY into the
     * past-day run.
     */
    private static int totalPastDayFragments;
    /**
     * Start second of each requested past day, in request order, including the empty day that ends
     * the run.
     */
    private static List<Integer> pastDayDates;
    private static int currPastDayFragment;
    /**
     * Highest key in chartOnPage. It is pre-incremented before each new page is recorded, so keys
     * run 0, 1, 2 in the same order as the adapter's page list.
     */
    private static int LIFESTYLE_SIZE;
    /**
     * Maps pager position to the range shown there. Fragments read their chart type from it by
     * position.
     */
    private static LinkedHashMap<Integer, ChartType> chartOnPage;
    /**
     * Set by onBackPressed so that a data callback arriving later ignores its result.
     */
    private static boolean backPressed;
    private View lifeStyleActionbar = null;
    private TextView lifestyleTitle = null;
    private TextView selectAll = null;
    private MainService mMainService;
    /**
     * True between a completed bind and a disconnect or onDestroy; both register and unregister
     * depend on it.
     */
    private boolean mBound = false;
    /**
     * Ensures the change listener is registered at most once per resume cycle.
     */
    private boolean mCallbacksRegistered = false;
    /**
     * Whether bindService accepted the request, which decides whether onDestroy unbinds.
     */
    private boolean mBindRequested = false;
    /**
     * On connect, stores the service's data library, registers the change listener and starts the
     * chain with mChartTypeInit, which onCreate sets to TODAY.
     */
    private final ServiceConnection mMainServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mMainService = ((MainService.LocalBinder) service).getService();
            mBound = true;
            mCDLib = mMainService.getCDLibInstance();

            // onResume also calls this. Whichever of the two runs after the bind completes does
            // the registration, and the flag blocks a second one.
            registerCallbacks();
            callApi(mChartTypeInit);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only clears mBound, so unregisterCallbacks skips the unregister call after a
            // disconnect.
            mBound = false;
        }
    };
    /**
     * Sets the action-bar title from the range on the selected page and records the position for
     * filterAll and the fragments.
     */
    private ViewPager.OnPageChangeListener lifeStylePageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            switch (chartOnPage.get(position)) {
                case TODAY:
                    lifestyleTitle.setText(getResources().getString(R.string.today));
                    break;
                case YESTERDAY:
                    lifestyleTitle.setText(getResources().getString(R.string.yesterday));
                    break;
                case PAST_DAY:
                    if (pastDayDates.size() > 0) {
                        // Past-day pages follow the TODAY and YESTERDAY pages at 0 and 1, so
                        // position 2 reads the first requested past day and position 3 the second.
                        currPastDayFragment = position - 2;
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                        // pastDayDates holds seconds, so they are multiplied by 1000 for Date. The
                        // long cast binds before the multiply, so the product is computed in long
                        // and does not overflow int.
                        String date = sdf.format(new Date((long) pastDayDates.get(currPastDayFragment) * 1000));
                        lifestyleTitle.setText(date);
                    } else {
                        // Reached while no past-day start has been computed yet.
                        lifestyleTitle.setText(getResources().getString(R.string.this_day_last_week));
                    }
                    break;
                case LAST_WEEK:
                    lifestyleTitle.setText(getResources().getString(R.string.last_week));
                    break;
                case LAST_MONTH:
                    lifestyleTitle.setText(getResources().getString(R.string.last_month));
                    break;
                default:
                    break;
            }


            pageNumber = position;

        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };
    /**
     * Runs when ActivityBarChart reports a finished calculation. It refreshes the page showing
     * that range, moves mChartTypeInit to the next range and requests it. A null mChartTypeInit,
     * after the chain ends or back is pressed, stops after the refresh.
     */
    private static ActivityBarChart.OnCalculationUpdateCallback onCalculationUpdateCallback = new ActivityBarChart.OnCalculationUpdateCallback() {

        @Override
        public void onCalculationUpdate(ChartType chartType) {
            if (chartType != null) {
                Log.d("LifeStyleActivity", String.format("onCalculationUpdate: %s", chartType.toString()));
            } else {
                Log.d("LifeStyleActivity", "onCalculationUpdate: null");
            }
            // Only the first page whose range matches is refreshed.
            lifeStylePageAdapter.refresh(chartType);
            if (mChartTypeInit != null) {
                switch (mChartTypeInit) {
                    case TODAY:
                        mChartTypeInit = ChartType.YESTERDAY;
                        break;
                    case YESTERDAY:
                        mChartTypeInit = ChartType.PAST_DAY;
                        // The chain is entering the past-day run, so the count of past days with
                        // data starts over.
                        totalPastDayFragments = 0;
                        break;
                    case PAST_DAY:
                        // Repeats the past-day step, one day further back each time, until a
                        // request comes back empty and clears isDailydataAvailable.
                        if (isDailydataAvailable)
                            mChartTypeInit = ChartType.PAST_DAY;
                        else
                            mChartTypeInit = ChartType.LAST_WEEK;
                        break;
                    case LAST_WEEK:
                        mChartTypeInit = ChartType.LAST_MONTH;
                        break;
                    case LAST_MONTH:
                        // End of the chain. With mChartTypeInit null, a later data-change event
                        // may start a new month-range request.
                        mChartTypeInit = null;
                        break;
                    default:
                        mChartTypeInit = null;
                        break;
                }

                if (mChartTypeInit != null) {
                    callApi(mChartTypeInit);
                }
            }
        }
    };
    /**
     * Receives each range requested by callApi. Null or empty data sets isDailydataAvailable to
     * false. An empty past day still goes to the calculation, whose callback requests LAST_WEEK;
     * otherwise it only tells the TODAY page to refresh, and sets mChartTypeInit to null, which ends
     * the request chain. Non-empty data is handed to the bar-chart calculation, whose callback then
     * requests the next range. Once backPressed is set, nothing but the first three fields is
     * touched.
     */
    private static ICDServiceCallbacks_v2.OnActivityDataCallback activityDataCallback = new ICDServiceCallbacks_v2.OnActivityDataCallback() {

        @Override
        public void onActivityData(List<CDUserActivityData> activityData) {

            mIsRetrievingData = false;
            mActivityData = activityData;
            // An empty result from any range also clears the flag, and the PAST_DAY step reads it.
            if (activityData == null || activityData.size() == 0) {
                isDailydataAvailable = false;
            }

            if (!backPressed) {
                if (activityData != null && activityData.size() != 0) {
                    // Starts the calculation for the current range. The page checks below read
                    // mChartTypeInit as it stands once calculate returns.
                    updateBarCharts();

                    // TODAY already owns key 0 from onCreate. Every past day gets a new page, and
                    // any other range gets one only if no page shows it yet. The new key is the
                    // old LIFESTYLE_SIZE plus one, which matches the index addFragment gives the
                    // new fragment.
                    if (mChartTypeInit != ChartType.TODAY && mChartTypeInit != null && !checkPageExistance()) {
                        chartOnPage.put(++LIFESTYLE_SIZE, mChartTypeInit);
                        lifeStylePageAdapter.addFragment();
                        lifeStylePageAdapter.notifyDataSetChanged();
                    }
                    // Adding a page changes the number of dots, so existing pages redraw their
                    // dots while fewer than six pages exist.
                    if (chartOnPage.size() < 6) {
                        refreshTwoPages();
                    }
                } else if (mChartTypeInit == ChartType.PAST_DAY && activityData != null) {
                    // An empty past day is only reported by the calculation, which moves on to LAST_WEEK.
                    updateBarCharts();
                } else {
                    if (mChartTypeInit == ChartType.TODAY) {
                        lifeStylePageAdapter.refresh(ChartType.TODAY);
                    }
                    mChartTypeInit = null;
                }

                // Counts only past days that came back with data.
                if (mChartTypeInit == ChartType.PAST_DAY && activityData != null && activityData.size() != 0) {
                    totalPastDayFragments++;
                }
            }
        }
    };

    /**
     * Needs a bound service and no earlier registration. Each time it registers while the service
     * reports the note display off, it shows the notice dialog.
     */
    private void registerCallbacks() {
        if (mBound && !mCallbacksRegistered) {
            mCDLib.registerOnActivityDataChangeListener(this);
            if (!mCDLib.getActivityNoteDisplay()) {
                createNoticeDialog();
            }
            mCallbacksRegistered = true;
        }
    }

    /**
     * Skipped when unbound, because mCDLib comes from the service connection.
     */
    private void unregisterCallbacks() {
        if (mBound && mCallbacksRegistered) {
            mCDLib.unregisterOnActivityDataChangeListener(this);
            mCallbacksRegistered = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = Util.getRandomTag(LifeStyleActivity.class.getSimpleName());
        // Static state outlives an activity instance, so every field the chain reads is reset
        // here, before the service connects and the first request is made.
        mContext = this;

        isDailydataAvailable = true;
        totalPastDayFragments = 0;
        currPastDayFragment = 0;
        LIFESTYLE_SIZE = 0;
        backPressed = false;
        pastDayDates = new ArrayList<Integer>();
        chartOnPage = new LinkedHashMap<Integer, ChartType>();

        setContentView(R.layout.lifestyle_activity_main);
        // Each activity creates a fresh calculator. The static chart, bubble and total helpers
        // return null or zero while it is missing.
        mActivityBarChart = new ActivityBarChart(this);
        mFontManager = FontManager.getInstance(this.getApplicationContext());
        // The TODAY page sits at key 0 before any data arrives. The first request is made for it
        // once the service connects.
        mChartTypeInit = ChartType.TODAY;
        chartOnPage.put(LIFESTYLE_SIZE, mChartTypeInit);
        // Builds the adapter with a single fragment, matching the single entry now in chartOnPage.
        initViews();
        Intent startMainServiceIntent = new Intent(this, MainService.class);
        // Binding is what starts data loading, through onServiceConnected. It is unbound in
        // onDestroy whenever the bind request was accepted.
        mBindRequested = bindService(startMainServiceIntent, mMainServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Touch listener for the select-all text.
        selectAll.setOnTouchListener(this);

        registerCallbacks();

        CDApplication.onActivityResumed();
        CDApplication.foregroundOrBackground();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterCallbacks();

        CDApplication.onActivityPaused();
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticSDKUtil.onActivityStart(this, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticSDKUtil.onActivityStop(this, this);

        CDApplication.foregroundOrBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityBarChart.resetPastData();
        // unbindService throws for a connection that was never bound, so it runs only after an
        // accepted bind request.
        if (mBindRequested) {
            unbindService(mMainServiceConnection);
            mBindRequested = false;
            mBound = false;
        }
    }

    @Override
    public void onActivityDataChanged(CDUserActivityData userActivityData) {
        Log.d(TAG, "onActivityDataChanged()");

        // Runs only when no chain is running. The date helpers treat a null type as LAST_MONTH, so
        // the request starts at midnight one month back with an end value of 0. The result is then
        // calculated with a null chart type.
        if (mChartTypeInit == null) {
            callApi(null);
        }
    }

    private void createNoticeDialog() {
        // Skips the dialog when the activity is already finishing.
        if (!isFinishing()) {
            new AlertDialog.Builder(mContext).setTitle(R.string.activity_monitor).setMessage(R.string.activity_note_message).setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Records the acknowledgement through the service; registerCallbacks
                            // checks it before showing the dialog again.
                            mCDLib.enableActivityNoteDisplay(true);
                        }
                    }).create().show();
        }
    }

    public void initViews() {

        lifestylePager = (ViewPager) findViewById(R.id.lifestyle_pager);
        // The page listener is attached before the adapter so the title tracks every selection.
        lifestylePager.setOnPageChangeListener(lifeStylePageChangeListener);
        lifeStylePageAdapter = new LifeStylePageAdapter(getSupportFragmentManager());
        lifestylePager.setAdapter(lifeStylePageAdapter);
        ActionBar ab = getActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);

        lifeStyleActionbar = LayoutInflater.from(this).inflate(R.layout.lifestyle_actionbar, null);
        lifestyleTitle = (TextView) lifeStyleActionbar.findViewById(R.id.lifestyles);
        lifestyleTitle.setTypeface(mFontManager.getMuliRegularFont());
        lifestyleTitle.setTextSize(18);
        lifestyleTitle.setText(getResources().getString(R.string.today));
        selectAll = (TextView) lifeStyleActionbar.findViewById(R.id.select_all);
        selectAll.setTypeface(mFontManager.getMuliRegularFont());
        selectAll.setTextSize(18);

        ab.setCustomView(lifeStyleActionbar);
        ab.setDisplayShowCustomEnabled(true);
        // Both counters start at the first page, matching the single fragment just created.
        pageNumber = 0;
        fragmentNumber = 0;
    }

    @Override
    public void onBackPressed() {

        // Clearing the range makes a calculation that finishes later stop the chain. backPressed
        // makes a pending data callback ignore its result.
        mChartTypeInit = null;
        backPressed = true;
        NavUtils.navigateUpFromSameTask(LifeStyleActivity.this);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();

        // A release on the select-all text switches the selected page's bar chart to the ALL
        // filter. Every event is consumed.
        switch (action) {
            case MotionEvent.ACTION_UP:
                lifeStylePageAdapter.filterAll();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Holds one fragment per page in list order. The fragment at index i gets position i in its
     * arguments and uses it as its key into chartOnPage.
     */
    public static class LifeStylePageAdapter extends FragmentPagerAdapter {

        private List<LifeStylePageFragment> pages = new ArrayList<LifeStylePageFragment>();


        public LifeStylePageAdapter(FragmentManager manager) {
            super(manager);

            // Starts with a single page, the TODAY page at position 0.
            for (int i = 0; i < 1; i++) {
                pages.add(new LifeStylePageFragment());
                Bundle args = new Bundle();
                args.putInt("position", i);
                pages.get(i).setArguments(args);
            }
        }

        /**
         * Appends a page whose position argument is its index. The caller then notifies the pager
         * so it picks up the new count.
         */
        public void addFragment() {

            pages.add(new LifeStylePageFragment());
            Bundle args = new Bundle();
            args.putInt("position", pages.size() - 1);
            pages.get(pages.size() - 1).setArguments(args);
        }

        @Override
        public Fragment getItem(int position) {
            // Records the requested position before returning the stored fragment.
            fragmentNumber = position;
            LifeStylePageFragment pageFragment = pages.get(position);
            return pageFragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }


        /**
         * Stops at the first page whose range matches, so of several past-day pages only the
         * earliest is re-rendered. A page whose range is still unset matches a null argument.
         */
        public void refresh(ChartType chartType) {
            for (LifeStylePageFragment page : pages) {
                if (page.getChartType() == chartType) {
                    page.refresh();
                    break;
                }
            }
        }

        public void refreshDots(ChartType chartType) {
            for (LifeStylePageFragment page : pages) {
                if (page.getChartType() == chartType) {
                    page.refreshDots();
                    break;
                }
            }
        }

        /**
         * Acts on the page at pageNumber, the last one selected.
         */
        public void filterAll() {
            (pages.get(pageNumber)).filterAll();
        }

        /**
         * One chart page for the range chartOnPage holds at its position. It shows a bubble chart,
         * a bar chart and totals of calories, steps and distance.
         */
        public static class LifeStylePageFragment extends Fragment implements View.OnTouchListener {

            private FrameLayout barChartContainer = null;
            private FrameLayout bubbleChartContainer;
            private LinearLayout valuesContainer;
            private LinearLayout titlesContainer;
            private TextView stepsValue;
            private TextView stepsTitle;
            private TextView caloriesValue;
            private TextView caloriesTitle;
            private TextView distanceValue;
            private TextView distanceTitle;
            private LinearLayout lifeStylePagerDotsView = null;
            private int position;
            /**
             * Set in onActivityCreated from chartOnPage; stays null if no entry existed for the
             * position.
             */
            private ChartType mChartType;
            private ProgressBar mGetActivityProgress;
            private TextView noActivityDataAvailable;
            private float FONT_SIZE_LARGE = 18.0f;
            private float FONT_SIZE_EXTRA_LARGE = 25.0f;
            /**
             * True only between onResume and onPause. refresh, refreshDots and filterAll do
             * nothing while it is false.
             */
            private boolean isResumed = false;

            /**
             * Maps selection index 0 to 4 onto the filters ALL, STEPS, RESTING_TIME,
             * LOW_ACTIVITY_TIME and HIGH_ACTIVITY_TIME. Any other index leaves the container
             * empty.
             */
            private AdapterView.OnItemSelectedListener mLineChartOptionSelected = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    Log.d(TAG, "onItemSelected()");
                    barChartContainer.removeAllViews();
                    switch (pos) {
                        case 0:
                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.ALL, mChartType, position));
                            break;
                        case 1:
                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.STEPS, mChartType, position));
                            break;
                        case 2:
                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.RESTING_TIME, mChartType, position));
                            break;
                        case 3:
                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.LOW_ACTIVITY_TIME, mChartType, position));
                            break;
                        case 4:
                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.HIGH_ACTIVITY_TIME, mChartType, position));
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                final View view = inflater.inflate(R.layout.lifestyle_activity, container, false);
                // Without arguments the page is treated as position 0.
                if (getArguments() != null) {
                    position = getArguments().getInt("position");
                } else {
                    position = 0;
                }
                Log.d(TAG, "onCreateView");
                // Views are looked up, styled and given touch listeners only when pageNumber
                // differs from the page count. Otherwise every view field stays null.
                if (pageNumber != lifeStylePageAdapter.getCount()) {
                    mGetActivityProgress = (ProgressBar) view.findViewById(R.id.get_activity_progress);
                    noActivityDataAvailable = (TextView) view.findViewById(R.id.no_activity_data_available);
                    noActivityDataAvailable.setTypeface(mFontManager.getMuliLightItalicFont());
                    noActivityDataAvailable.setTextSize(FONT_SIZE_LARGE);

                    caloriesTitle = (TextView) view.findViewById(R.id.calories_title);
                    caloriesTitle.setTypeface(mFontManager.getMuliLightItalicFont());

                    caloriesValue = (TextView) view.findViewById(R.id.calories_value);
                    caloriesValue.setTypeface(mFontManager.getMuliLightItalicFont());
                    caloriesValue.setTextSize(FONT_SIZE_EXTRA_LARGE);

                    stepsTitle = (TextView) view.findViewById(R.id.total_steps_title);
                    stepsTitle.setTypeface(mFontManager.getMuliLightItalicFont());

                    stepsValue = (TextView) view.findViewById(R.id.total_steps_value);
                    stepsValue.setTypeface(mFontManager.getMuliLightItalicFont());
                    stepsValue.setTextSize(FONT_SIZE_EXTRA_LARGE);

                    distanceTitle = (TextView) view.findViewById(R.id.distance_title);
                    distanceTitle.setTypeface(mFontManager.getMuliLightItalicFont());

                    // Uses the same METRIC preference as getDistance, so the unit label agrees
                    // with the value shown.
                    if (Preferences.getInstance(mContext).getBoolean(Preferences.PrefKey.METRIC)) {
                        distanceTitle.setText(R.string.distance_km);
                    } else {
                        distanceTitle.setText(R.string.distance_miles);
                    }

                    distanceValue = (TextView) view.findViewById(R.id.distance_value);
                    distanceValue.setTypeface(mFontManager.getMuliLightItalicFont());
                    distanceValue.setTextSize(FONT_SIZE_EXTRA_LARGE);

                    valuesContainer = (LinearLayout) view.findViewById(R.id.value_container);
                    titlesContainer = (LinearLayout) view.findViewById(R.id.title_container);

                    bubbleChartContainer = (FrameLayout) view.findViewById(R.id.chartContainer);
                    barChartContainer = (FrameLayout) view.findViewById(R.id.bar_chart_container);
                    bubbleChartContainer.setOnTouchListener(this);

                    stepsTitle.setOnTouchListener(this);
                    stepsValue.setOnTouchListener(this);
                    caloriesTitle.setOnTouchListener(this);
                    caloriesValue.setOnTouchListener(this);


                    lifeStylePagerDotsView = (LinearLayout) view.findViewById(R.id.lifeStyle_pager_dots);
                    // Draws this page's dots, with the dot for its position highlighted.
                    loadLifeStylePagerFooter(lifeStylePagerDotsView, position);

                }

                return view;
            }

            @Override
            public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);

                // getItem is called only for its side effect of setting fragmentNumber to
                // pageNumber; the returned fragment is discarded.
                if (pageNumber != fragmentNumber) {
                    lifeStylePageAdapter.getItem(pageNumber);
                }

                Log.d(TAG, "pNumber " + pageNumber + " and fNumber " + fragmentNumber + " with position " + position + " and upcoming chart " + chartOnPage.get(position));
                // Copies the range for this page's position into mChartType. With no entry yet,
                // mChartType keeps its earlier value.
                if (chartOnPage.get(position) != null) {
                    switch (chartOnPage.get(position)) {
                        case TODAY:
                            mChartType = ChartType.TODAY;
                            break;
                        case YESTERDAY:
                            mChartType = ChartType.YESTERDAY;
                            break;
                        case PAST_DAY:
                            mChartType = ChartType.PAST_DAY;
                            break;
                        case LAST_WEEK:
                            mChartType = ChartType.LAST_WEEK;
                            break;
                        case LAST_MONTH:
                            mChartType = ChartType.LAST_MONTH;
                            break;
                        default:
                            mChartType = ChartType.TODAY;
                            break;
                    }


                }
            }

            @Override
            public void onResume() {
                super.onResume();
                // A page coming back into view renders from the current chart data.
                isResumed = true;
                renderUI();
            }

            @Override
            public void onPause() {
                super.onPause();
                isResumed = false;
            }

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                final int action = event.getAction();
                // Steps views select the STEPS filter, calories views toggle the figure shown, and
                // other views hit-test the bubble chart.
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        if (view.getId() == R.id.total_steps_title
                                || view.getId() == R.id.total_steps_value) {
                            barChartContainer.removeAllViews();
                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.STEPS, mChartType, position));
                        } else if (view.getId() == R.id.calories_title
                                || view.getId() == R.id.calories_value) {
                            // The title text records which calories figure is shown; each release
                            // swaps both title and value between total and active calories.
                            if (caloriesTitle.getText().equals(getString(R.string.total_calories))) {
                                caloriesTitle.setText(getString(R.string.calories_burned));
                                caloriesValue.setText(String.format("%d", getActiveCalories(mChartType)));
                            } else {
                                caloriesTitle.setText(getString(R.string.total_calories));
                                caloriesValue.setText(String.format("%d", getCalories(mChartType)));
                            }
                        } else {
                            // renderUI places the bubble chart as the container's first child. The
                            // touch point is tested against its bubbles, and only the lightly and
                            // very active bubbles change the bar chart.
                            BubbleChart bubbleChart = (BubbleChart) bubbleChartContainer.getChildAt(0);
                            if (bubbleChart != null) {
                                BubbleType touchedBubble = bubbleChart.getBubbleForPx(event.getX(), event.getY());
                                if (touchedBubble != null) {
                                    switch (touchedBubble) {
                                        case LIGHTLY_ACTIVE:
                                            barChartContainer.removeAllViews();
                                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.LOW_ACTIVITY_TIME, mChartType, position));
                                            break;
                                        case VERY_ACTIVE:
                                            barChartContainer.removeAllViews();
                                            barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.HIGH_ACTIVITY_TIME, mChartType, position));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Consumes every event from the views it listens to.
                return true;
            }


            public ChartType getChartType() {
                return mChartType;
            }

            /**
             * Skipped while the page is not resumed; onResume renders it anyway.
             */
            public void refresh() {
                if (isResumed) {
                    renderUI();
                }
            }

            public void refreshDots() {
                if (isResumed) {
                    loadLifeStylePagerFooter(lifeStylePagerDotsView, position);
                }
            }

            /**
             * Shows the ALL-filter bar chart, or leaves the container empty when no chart exists
             * for this range.
             */
            public void filterAll() {
                if (isResumed) {
                    barChartContainer.removeAllViews();
                    if (getBarChartView(ActivityBarChart.BarChartFilter.ALL, mChartType, position) != null) {
                        barChartContainer.addView(getBarChartView(ActivityBarChart.BarChartFilter.ALL, mChartType, position));
                    }
                }
            }

            /**
             * Needs both a bar chart and a bubble chart for the range. If either is missing, the
             * page switches to its no-data state.
             */
            private void renderUI() {
                GraphicalView barChart = getBarChartView(ActivityBarChart.BarChartFilter.ALL, mChartType, position);
                View bubbleChart = getBubbleChartView(mChartType, position);
                if (barChart != null && bubbleChart != null) {
                    setUIForNoDataAvailable(true);
                    barChartContainer.removeAllViews();
                    if (barChart != null)
                        barChartContainer.addView(barChart);
                    bubbleChartContainer.removeAllViews();
                    if (bubbleChart != null)
                        bubbleChartContainer.addView(bubbleChart);

                    // The calories title decides whether total or active calories are shown,
                    // keeping the choice made by tapping.
                    if (caloriesTitle.getText().equals(getString(R.string.total_calories))) {
                        caloriesValue.setText(String.format("%d", getCalories(mChartType)));
                    } else {
                        caloriesValue.setText(String.format("%d", getActiveCalories(mChartType)));
                    }
                    stepsValue.setText("" + getTotalSteps(mChartType));

                    // Distance is shown with one decimal in the unit chosen by getDistance.
                    distanceValue.setText(String.format("%.1f", getDistance(mChartType)));
                } else {
                    setUIForNoDataAvailable(false);
                }
            }

            /**
             * Dot diameter is 2 percent of the screen width in pixels, in integer arithmetic. For
             * example, a width of 1080 gives 21600 / 1000 = 21.
             */
            private int getLifeStylePagerDotsSize() {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                return ((size.x * 20) / 1000);
            }

            /**
             * Rebuilds the dot row from scratch: one dot per page, capped at five, with the dot
             * for this position in the active color.
             */
            private void loadLifeStylePagerFooter(LinearLayout parentlayout, int position) {

                int numOfdots;
                parentlayout.removeAllViews();
                int size = getLifeStylePagerDotsSize();

                int total = lifeStylePageAdapter.getCount();
                numOfdots = total;

                int j = position;

                // With more than five pages only five dots are shown; map the position onto them
                if (total > 5) {
                    numOfdots = 5;
                    // Middle positions light the centre dot, and the last two light dots 3 and 4.
                    // For example, with 7 pages, position 5 gives 7 % 5 = 2 and dot 3, and
                    // position 6 gives 7 % 6 = 1 and dot 4.
                    if (position > 1 && position < total - 2)
                        j = 2;
                    else if (position == 0 || position == 1)
                        j = position;
                    else
                        j = numOfdots - (total % position);
                }

                for (int i = 0; i < numOfdots; i++) {
                    View view = new View(getActivity());
                    LinearLayout.LayoutParams floatParams = new LinearLayout.LayoutParams(size, size);

                    floatParams.gravity = Gravity.CENTER;
                    // Each dot gets a 20-pixel left margin, with no other margins.
                    floatParams.setMargins(20, 0, 0, 0);
                    view.setLayoutParams(floatParams);

                    ShapeDrawable dot = new ShapeDrawable(new OvalShape());

                    dot.setIntrinsicWidth(size);
                    dot.setIntrinsicHeight(size);
                    if (i == j)
                        dot.getPaint().setColor(getResources().getColor(R.color.active_page));
                    else
                        dot.getPaint().setColor(getResources().getColor(R.color.inactive_page));

                    dot.getPaint().setStyle(Paint.Style.FILL);
                    dot.getPaint().setStrokeWidth(5);
                    dot.getPaint().setAntiAlias(true);


                    // The oval is wrapped in a one-layer LayerDrawable and set as the view
                    // background.
                    Drawable[] layer = new Drawable[1];
                    layer[0] = dot;

                    LayerDrawable layerDrawable = new LayerDrawable(layer);

                    view.setBackground(layerDrawable);

                    parentlayout.addView(view);
                }


            }

            /**
             * true shows the totals and both charts. false hides them and shows either the
             * progress bar or the no-data text, chosen by mIsRetrievingData.
             */
            private void setUIForNoDataAvailable(boolean forShowingChart) {
                if (forShowingChart) {
                    mGetActivityProgress.setVisibility(View.GONE);
                    noActivityDataAvailable.setVisibility(View.GONE);
                    caloriesTitle.setVisibility(View.VISIBLE);
                    caloriesValue.setVisibility(View.VISIBLE);
                    stepsTitle.setVisibility(View.VISIBLE);
                    stepsValue.setVisibility(View.VISIBLE);
                    distanceTitle.setVisibility(View.VISIBLE);
                    distanceValue.setVisibility(View.VISIBLE);
                    bubbleChartContainer.setVisibility(View.VISIBLE);
                    barChartContainer.setVisibility(View.VISIBLE);
                } else {
                    if (mIsRetrievingData) {
                        mGetActivityProgress.setVisibility(View.VISIBLE);
                        noActivityDataAvailable.setVisibility(View.GONE);
                    } else {
                        mGetActivityProgress.setVisibility(View.GONE);
                        noActivityDataAvailable.setVisibility(View.VISIBLE);
                    }
                    caloriesTitle.setVisibility(View.GONE);
                    caloriesValue.setVisibility(View.GONE);
                    stepsTitle.setVisibility(View.GONE);
                    stepsValue.setVisibility(View.GONE);
                    distanceTitle.setVisibility(View.GONE);
                    distanceValue.setVisibility(View.GONE);
                    bubbleChartContainer.setVisibility(View.GONE);
                    barChartContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Needs mCDLib, which is set only once the service connects. It computes the range's start and
     * end as epoch seconds and asks the service for data, delivered to activityDataCallback.
     * mIsRetrievingData is set only if the service accepts the request.
     */
    private static void callApi(ChartType type) {
        if (type != null) {
            Log.d("LifeStyleActivity", String.format("callApi: %s", type.toString()));
        } else {
            Log.d("LifeStyleActivity", "callApi: null");
        }
        int start_date = getStartDateForChartType(type);
        int end_date = getEndDateForChartType(type);

        if (mCDLib.getActivityData(activityDataCallback, start_date,
                end_date)) {
            mIsRetrievingData = true;
        }
    }

    private static void refreshTwoPages() {
        // Redraws the dots of pages 0 up to the page count, or only the first two when more than
        // five exist. The dot count depends on the page count.
        int mPageNo = chartOnPage.size();

        if (chartOnPage.size() > 5)
            mPageNo = 2;

        for (int i = 0; i < mPageNo; i++) {
            lifeStylePageAdapter.refreshDots(chartOnPage.get(i));
        }
    }

    private static boolean checkPageExistance() {
        // PAST_DAY is never treated as existing, so each past day gets its own page. Any other
        // range counts as existing once a page shows it.
        return mChartTypeInit != ChartType.PAST_DAY && chartOnPage.containsValue(mChartTypeInit);
    }

    private static GraphicalView getBarChartView(ActivityBarChart.BarChartFilter barChartFilter,
                                                 ChartType chartType, int position) {
        GraphicalView barChart = null;

        if (mActivityBarChart == null) {
            return null;
        }
        if (chartType == ChartType.PAST_DAY) {
            // Past-day charts are indexed from 0 for the page at position 2, the same mapping the
            // page title uses.
            barChart = mActivityBarChart.getPastDayBarChart(barChartFilter, position - 2);
        } else {
            barChart = mActivityBarChart.getBarChart(barChartFilter, chartType);
        }

        return barChart;
    }

    private static View getBubbleChartView(ChartType chartType, int position) {
        View bubbleChart = null;
        if (mActivityBarChart == null) {
            return null;
        }
        if (chartType == ChartType.PAST_DAY) {
            bubbleChart = mActivityBarChart.getPastDayBubbleChart(position - 2);
        } else {
            bubbleChart = mActivityBarChart.getBubbleChart(chartType);
        }
        return bubbleChart;
    }

    private static int getCalories(ChartType lifestyleTimeType) {
        // Zero without a calculator; otherwise rounded to the nearest whole calorie.
        return (mActivityBarChart == null) ? 0
                : (int) Math.round(mActivityBarChart.getCalories(lifestyleTimeType));
    }

    private static int getTotalSteps(ChartType lifestyleTimeType) {
        return (mActivityBarChart == null) ? 0
                : mActivityBarChart.getTotalSteps(lifestyleTimeType);
    }

    /**
     * Converts metres from the calculator to km or miles. For example, 5000 m gives 5.0 km, or
     * 5000 / 1609.34 = 3.107, shown as 3.1 miles.
     */
    private static double getDistance(ChartType lifestyleTimeType) {
        double distance;

        if (mActivityBarChart == null) {
            distance = 0;
        } else {
            int distanceMeters = mActivityBarChart.getDistance(lifestyleTimeType);
            Preferences pref = Preferences.getInstance(mContext);

            if (pref.getBoolean(Preferences.PrefKey.METRIC)) {
                distance = (double) distanceMeters / 1000;
            } else {
                distance = (double) distanceMeters / 1609.34;
            }
        }

        return distance;
    }

    private static int getActiveCalories(ChartType lifestyleTimeType) {
        return (mActivityBarChart == null) ? 0
                : (int) Math.round(mActivityBarChart.getActiveCalories(lifestyleTimeType));
    }

    private static void updateBarCharts() {

        // The calculation gets the logged-in user together with the current data and range.
        CDUser user = mCDLib.getLoggedInUser();

        mActivityBarChart.calculate(onCalculationUpdateCallback, mActivityData, user,
                mChartTypeInit);
    }

    /**
     * Whole seconds since the epoch. The division drops the millisecond field, which Calendar.set
     * leaves untouched.
     */
    private static int getTimeInSec(Calendar cal) {
        return (int) (cal.getTimeInMillis() / 1000);
    }

    private static float convertFromDpToPx(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * Start of each range at a local midnight. TODAY starts today, YESTERDAY one day back,
     * LAST_WEEK seven days back and LAST_MONTH one month back. PAST_DAY starts one day before the
     * previous past start, and null counts as LAST_MONTH.
     */
    private static int getStartDateForChartType(ChartType chartType) {

        ChartType type = chartType;
        int startDate = 0;
        if (type == null) {
            type = ChartType.LAST_MONTH;
        }
        Calendar startDateCal = Calendar.getInstance();
        // Truncates the current time to today's 00:00:00.
        startDateCal.set(startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH),
                startDateCal.get(Calendar.DATE), 0, 0, 0);

        switch (type) {
            case TODAY:
                startDate = getTimeInSec(startDateCal);
                break;
            case YESTERDAY:
                startDateCal.add(Calendar.DATE, -1);
                // Saves yesterday's midnight as the base the first PAST_DAY steps back from.
                startDatePastCalendar = startDateCal;
                startDate = getTimeInSec(startDateCal);
                break;
            case PAST_DAY:
                // Step one day further back from the previously requested day
                startDateCal.set(startDatePastCalendar.get(Calendar.YEAR),
                        startDatePastCalendar.get(Calendar.MONTH),
                        startDatePastCalendar.get(Calendar.DATE), 0, 0, 0);
                startDateCal.add(Calendar.DATE, -1);
                startDatePastCalendar = startDateCal;
                startDate = getTimeInSec(startDateCal);
                // Each past-day request appends its start, so entries keep request order for the
                // page titles.
                pastDayDates.add(startDate);

                break;
            case LAST_WEEK:
                startDateCal.add(Calendar.DATE, -7);
                startDate = getTimeInSec(startDateCal);
                break;
            case LAST_MONTH:
                // Calendar clamps the day when the earlier month is shorter, so the 31st moves to
                // that month's last day.
                startDateCal.add(Calendar.MONTH, -1);
                startDate = getTimeInSec(startDateCal);
                break;
            default:
                break;

        }
        return startDate;
    }

    /**
     * YESTERDAY and LAST_WEEK end at today's midnight, and PAST_DAY ends one day before the
     * previous past end. TODAY, LAST_MONTH and null leave the end at 0.
     */
    private static int getEndDateForChartType(ChartType chartType) {

        int endDate = 0;
        ChartType type = chartType;
        if (type == null) {
            type = ChartType.LAST_MONTH;
        }
        Calendar endDateCal = Calendar.getInstance();
        endDateCal.set(endDateCal.get(Calendar.YEAR), endDateCal.get(Calendar.MONTH),
                endDateCal.get(Calendar.DATE), 0, 0, 0);

        switch (type) {
            case YESTERDAY:
                endDatePastCalendar = endDateCal;
                endDate = getTimeInSec(endDateCal);
                break;
            case PAST_DAY:
                endDateCal.set(endDatePastCalendar.get(Calendar.YEAR),
                        endDatePastCalendar.get(Calendar.MONTH),
                        endDatePastCalendar.get(Calendar.DATE), 0, 0, 0);
                // The first PAST_DAY after YESTERDAY spans midnight two days ago to midnight
                // yesterday, one day long. Each later one shifts both ends back one more day.
                endDateCal.add(Calendar.DATE, -1);
                endDatePastCalendar = endDateCal;
                endDate = getTimeInSec(endDateCal);

                break;
            case LAST_WEEK:
                endDate = getTimeInSec(endDateCal);
            default:
                break;

        }
        return endDate;
    }
}
