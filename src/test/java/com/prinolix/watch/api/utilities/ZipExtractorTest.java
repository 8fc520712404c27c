/*
 * Checks, under a plain Application and with ZipExtractor's singleton cleared, that
 * unpackNordicZip gives null for an image zip that was never downloaded.
 */
package com.prinolix.watch.api.utilities;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A plain Application keeps the app's own startup, with its services and library, out of this
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipExtractorTest {

    @Test
    public void anImageZipThatWasNotDownloadedGivesNoInformation() {
        // A fresh process: no extractor left holding an earlier test's application.
        ReflectionHelpers.setStaticField(ZipExtractor.class, "zipExtractor", null);
        assertNull(ZipExtractor.getInstance(RuntimeEnvironment.getApplication()).unpackNordicZip("eeprom_01_234", "eeprom"));
    }
}
