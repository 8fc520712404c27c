/*
 * Feeds activity reports through the user-activity database and ActivityCalculations into
 * ActivityBarChart, then checks the chart's totals and bars. Each test stores reports at times
 * fixed relative to today's local midnight, reads them back sorted from a start epoch, and hands
 * the calculated list to calculate. Its result arrives by callback, so the calculated helper pumps
 * the main looper until that callback names the requested chart type, and only then are the
 * getters read.
 */
package com.prinolix.watch.lifestyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.ActivityCalculations;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityDBHelper;
import com.prinolix.watch.lifestyle.ActivityBarChart.BarChartFilter;
import com.prinolix.watch.lifestyle.ActivityBarChart.ChartType;

import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application, so only the chart and database code under test runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityBarChartTest {

    /** The chart that calculate gave for these reports, once it reported that chart type done. */
    private static ActivityBarChart calculated(Context context, List<CDUserActivityData> stored, ChartType type) throws Exception {
        // A user born thirty years ago, with the rest of the profile fixed, for calculate to work
        // from.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        CDUser user = new CDUser("a@b.example", null, "A", "B", born, null, "Male", 180, 80000, CDUser.CDLifestyle.ACTIVE);
        final ActivityBarChart chart = new ActivityBarChart(context);
        // A one-slot array, since the anonymous callback can only write through a final reference.
        final ChartType[] done = new ChartType[1];
        chart.calculate(new ActivityBarChart.OnCalculationUpdateCallback() {
            @Override
            public void onCalculationUpdate(ChartType chartType) {
                done[0] = chartType;
            }
        }, stored, user, type);
        // Pumps the main looper and sleeps 10 ms per pass, giving calculate up to 500 passes,
        // about five seconds plus the looper's own work, to report back.
        for (int i = 0; i < 500 && done[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the callback never came or named another chart type.
        assertEquals(type, done[0]);
        return chart;
    }

    @Test
    public void todaysStoredReportsGiveTotalsAndHourlyBarsWithEmptyHoursAtZero() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Calendar midnight = Calendar.getInstance();
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE), 0, 0, 0);
        // Epoch seconds of 9:00 today; dividing by 1000 drops the milliseconds that midnight kept
        // from the current time.
        int nine = (int) (midnight.getTimeInMillis() / 1000) + 9 * 3600;
        UserActivityDBHelper db = new UserActivityDBHelper(context);
        // Two watch reports an hour apart; the asserted totals match their first arguments summed,
        // 600 + 1200 = 1800.
        db.createEntry(new CDUserActivityData(600, nine, 2400, 900, 300, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        db.createEntry(new CDUserActivityData(1200, nine + 3600, 1800, 1200, 600, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        // nine - 9 * 3600 is back at midnight, so the read covers all of today.
        List<CDUserActivityData> stored = ActivityCalculations.calculateEntries(db.getAllEntriesFromStartDateSorted(nine - 9 * 3600));

        ActivityBarChart chart = calculated(context, stored, ChartType.TODAY);
        assertEquals(1800, chart.getTotalSteps(ChartType.TODAY));
        assertNotNull(chart.getBubbleChart(ChartType.TODAY));
        GraphicalView bars = chart.getBarChart(BarChartFilter.ALL, ChartType.TODAY);
        assertEquals(3, bars.getChart().getDataset().getSeriesCount());
        // Series 2 is the one whose 24 hourly values sum to the stored 1800; hour 0, before the
        // 9:00 report, stays at zero, and so does series 0 at hour 23.
        XYSeries steps = bars.getChart().getDataset().getSeriesAt(2);
        double sum = 0;
        for (int hour = 0; hour < 24; hour++) {
            sum += steps.getY(hour);
        }
        assertEquals(1800, sum, 0.01);
        assertEquals(0.0, steps.getY(0), 0.0);
        assertEquals(0.0, bars.getChart().getDataset().getSeriesAt(0).getY(23), 0.0);
    }

    @Test
    public void aWeeksStepsAreAveragedOverTheWeeksDaysWhateverTimeTodaysFirstReportCame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Calendar midnight = Calendar.getInstance();
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE), 0, 0, 0);
        Calendar weekAgo = (Calendar) midnight.clone();
        weekAgo.add(Calendar.DATE, -7);
        Calendar dayAgo = (Calendar) midnight.clone();
        dayAgo.add(Calendar.DATE, -1);
        int today = (int) (midnight.getTimeInMillis() / 1000);
        UserActivityDBHelper db = new UserActivityDBHelper(context);
        db.createEntry(new CDUserActivityData(840, (int) (weekAgo.getTimeInMillis() / 1000) + 9 * 3600, 2400, 900, 300, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        db.createEntry(new CDUserActivityData(1260, (int) (dayAgo.getTimeInMillis() / 1000) + 9 * 3600, 1800, 1200, 600, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        // Today's 100 steps are left out of the expected value: 2100 / 7 gives exactly 300, while
        // adding them would not.
        db.createEntry(new CDUserActivityData(100, today + 10 * 3600, 400, 200, 0, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        // Reads from midnight a week ago, so the report on that day is included.
        List<CDUserActivityData> stored = ActivityCalculations.calculateEntries(db.getAllEntriesFromStartDateSorted((int) (weekAgo.getTimeInMillis() / 1000)));

        ActivityBarChart chart = calculated(context, stored, ChartType.LAST_WEEK);
        // 840 + 1260 steps from 8:01 a week ago up to this midnight: 7 days
        assertEquals(300, chart.getTotalSteps(ChartType.LAST_WEEK));
    }
}
