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
