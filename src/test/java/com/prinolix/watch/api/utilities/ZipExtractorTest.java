package com.prinolix.watch.api.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipExtractorTest {

    @Test
    public void downloadedImageZipIsUnpackedIntoTheFilesFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ZipOutputStream zip = new ZipOutputStream(context.openFileOutput("application_05_00_0012", Context.MODE_PRIVATE))) {
            for (String name : new String[]{"app/manifest.json", "app/app.dat", "app/app.bin"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        // A fresh process: no extractor left holding an earlier test's application.
        ReflectionHelpers.setStaticField(ZipExtractor.class, "zipExtractor", null);
        ZipExtractor extractor = ZipExtractor.getInstance(context);

        ZipInformation info = extractor.unpackNordicZip("application_05_00_0012", "application");

        assertEquals("applicationmanifest.json", info.getManifestFileName());
        assertEquals("app.bin", info.getBinFileName());
        assertEquals("app.dat", info.getDatFileName());
        assertArrayEquals("app/app.bin".getBytes("UTF-8"), Files.readAllBytes(new File(context.getFilesDir(), "app.bin").toPath()));
        assertNull(extractor.unpackNordicZip("eeprom_01_234", "eeprom"));
    }
}
