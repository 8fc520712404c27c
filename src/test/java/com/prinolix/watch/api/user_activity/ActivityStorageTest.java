package com.prinolix.watch.api.user_activity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityStorageTest {

    @Test
    public void storedWatchReportsAreReadBackAsTheSameTotals() {
        UserActivityDBHelper db = new UserActivityDBHelper(RuntimeEnvironment.getApplication());
        db.createEntry(new CDUserActivityData(120, 1000, 30, 20, 10, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        db.createEntry(new CDUserActivityData(60, 1060, 60, 0, 0, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));
        db.createEntry(new CDUserActivityData(500, 5000, 60, 0, 0, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));

        ArrayList<CDUserActivityData> merged = ActivityCalculations.calculateEntries(db.getAllEntriesForPeriodSorted(900, 2000));

        int steps = 0, rest = 0, medium = 0, high = 0;
        for (CDUserActivityData d : merged) {
            steps += d.getSteps();
            rest += d.getSecRest();
            medium += d.getSecMediumActivity();
            high += d.getSecHighActivity();
        }
        assertEquals(180, steps);
        assertEquals(90, rest);
        assertEquals(20, medium);
        assertEquals(10, high);
    }

    @Test
    public void pagedReadsKeepEveryRowOfATimestampSplitByAPage() {
        UserActivityDBHelper db = new UserActivityDBHelper(RuntimeEnvironment.getApplication());
        db.generateFakeActivity(null, 60, 60 + 600 * 60); // 600 watch+phone pairs sharing timestamps
        // one row before them, so the first page of 1000 ends between the two rows of a pair
        db.createEntry(new CDUserActivityData(0, 30, 60, 0, 0, CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", 1));

        ArrayList<CDUserActivityData> all = db.getAllEntriesSorted();

        assertEquals(1201, all.size());
        assertEquals(1201, all.stream().mapToLong(CDUserActivityData::getId).distinct().count());
    }
}
