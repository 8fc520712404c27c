/*
 * Opens LifeStyleActivity through home's activity button, first with no stored data and then with
 * rows written directly through UserActivityDBHelper. The empty run checks the no-data view, the
 * hidden steps total and the miles title. The second run sets a user, metric units and two hourly
 * rows on each of three days, then checks today's totals, distance and charts and the titles of
 * other pages. Before reading views, the test waits with until for the first page to be filled.
 */
package com.prinolix.watch.activity;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityDBHelper;
import com.prinolix.watch.lifestyle.BubbleChart;
import com.prinolix.watch.lifestyle.Distance;
import com.prinolix.watch.utilities.Preferences;

import java.util.Calendar;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The activity charts, opened from the home screen, on activity data the library has stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifeStyleActivityTest {

    /**
     * Idles before and after building home so pending main-thread work has run before the click.
     */
    private static LifeStyleActivity open() {
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_activity).performClick();
        return Robolectric.buildActivity(LifeStyleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static TextView text(View page, int id) {
        return (TextView) page.findViewById(id);
    }

    private static String title(LifeStyleActivity charts) {
        // The page title lives in the action bar's custom view, not in the page itself.
        return text(charts.getActionBar().getCustomView(), R.id.lifestyles).getText().toString();
    }

    @Test
    public void todaysTotalsAndChartsThenYesterdayAndLastMonth_aPageWithoutDataSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LifeStyleActivity empty = open();
        View today = ((ViewPager) empty.findViewById(R.id.lifestyle_pager)).getChildAt(0);
        until(() -> text(today, R.id.no_activity_data_available).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, text(today, R.id.total_steps_value).getVisibility());
        // No metric preference is set yet, so distance is titled in miles.
        assertEquals(empty.getString(R.string.distance_miles), text(today, R.id.distance_title).getText().toString());
        // Finished so that the next open builds a fresh activity that reads the new data.
        empty.finish();

        ICDService lib = ICDServiceImpl.getInstance();
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        // The callback is empty; the user's 180 is used again for the stride lengths below.
        lib.updateUser(new CDUser("ann@example.org", null, "Ann", "Lee", born, null, "Male", 180, 80000, CDUser.CDLifestyle.ACTIVE), registered -> { });
        lib.enableActivityNoteDisplay(true);
        // Metric changes the distance title to kilometres in the second run.
        Preferences.getInstance(app).putBoolean(Preferences.PrefKey.METRIC, true);
        Calendar midnight = Calendar.getInstance();
        // Midnight today; the milliseconds stay as they were, but the division by 1000 below drops
        // them.
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE), 0, 0, 0);
        UserActivityDBHelper db = new UserActivityDBHelper(app);
        for (int daysAgo : new int[] {20, 1, 0}) {
            // Epoch seconds at 09:00 on the day daysAgo back: midnight minus daysAgo times 86400,
            // plus 9 times 3600. For example, daysAgo 1 gives yesterday at 09:00.
            int nine = (int) (midnight.getTimeInMillis() / 1000) - daysAgo * 86400 + 9 * 3600;
            // Two rows per day, an hour apart at 09:00 and 10:00, on today, yesterday and 20 days
            // back.
            db.createEntry(new CDUserActivityData(600, nine, 2400, 900, 300, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
            db.createEntry(new CDUserActivityData(1200, nine + 3600, 1800, 1200, 600, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        }

        LifeStyleActivity charts = open();
        ViewPager pager = (ViewPager) charts.findViewById(R.id.lifestyle_pager);
        // Waits for all four pages and for a filled steps total on page 0.
        until(() -> pager.getAdapter().getCount() == 4 && text(pager.getChildAt(0), R.id.total_steps_value).length() > 0);
        View page = pager.getChildAt(0);
        assertEquals("Today", title(charts));
        // 1800 is today's total: 450 + 800 walking steps plus 150 + 400 running steps.
        assertEquals("1800", text(page, R.id.total_steps_value).getText().toString());
        assertTrue(Integer.parseInt(text(page, R.id.calories_value).getText().toString()) > 0);
        assertEquals(charts.getString(R.string.distance_km), text(page, R.id.distance_title).getText().toString());
        // 450 + 800 walking and 150 + 400 running steps
        double meters = 1250 * Distance.getStrideLengthInMeter(180, false, true) + 550 * Distance.getStrideLengthInMeter(180, true, true);
        // Converted to kilometres with one decimal in the default locale, the same format the page
        // text is compared in.
        assertEquals(String.format("%.1f", meters / 1000), text(page, R.id.distance_value).getText().toString());
        assertTrue(((ViewGroup) page.findViewById(R.id.chartContainer)).getChildAt(0) instanceof BubbleChart);
        assertTrue(((ViewGroup) page.findViewById(R.id.bar_chart_container)).getChildAt(0) instanceof GraphicalView);
        Screenshot.save(charts.getWindow().getDecorView(), "LifeStyleActivity");

        // Idling lets the page change update the action bar title before it is read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yesterday", title(charts));
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Last month", title(charts));
    }
}
