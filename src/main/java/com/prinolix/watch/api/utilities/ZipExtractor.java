/*
 * Extracts ZIP archives to device storage and reads the DFU manifest they carry. The two unpackZip
 * overloads, one reading a file path and one a content URI, write each entry under the external
 * storage root. They reject entry names that resolve outside it and record whether a root-level
 * "manifest.json" was seen. unpackNordicZip instead flattens the entries into the app's private
 * files directory and returns a ZipInformation naming the manifest, .bin and .dat files.
 * readManifestFile loads a manifest's text, which getApplicationInfo and getEpromInfo parse with
 * Gson into the Nordic manifest model.
 */
package com.prinolix.watch.api.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.manifest.FileInfo;
import no.nordicsemi.android.dfu.manifest.ManifestFile;

public class ZipExtractor {

    /**
     * Holds the bare entry name "manifest.json", not a full path, once an unpack finds it.
     */
    private String manifestFileName;

    private static final String TAG = ZipExtractor.class.getSimpleName();
    private static ZipExtractor zipExtractor = null;
    private static final String MANIFEST = "manifest.json";
    /**
     * The field is static and assigned only by the private constructor, so it holds the Context
     * from the first getInstance call; the URI and Nordic methods read it.
     */
    private static Context context;
    /**
     * The unpack methods only ever set this to true, so a value from an earlier archive persists
     * until setManifestFilePresent(false) is called.
     */
    private boolean isManifestFilePresent = false;

    public String getManifestFileName() {
        return manifestFileName;
    }

    public void setManifestFileName(String fileName) {
        this.manifestFileName = fileName;
    }

    public boolean isManifestFilePresent() {
        return isManifestFilePresent;
    }

    public void setManifestFilePresent(boolean env) {
        this.isManifestFilePresent = env;
    }

    private ZipExtractor(Context con) {
        context = con;
    }

    /**
     * Both paths are canonicalized so ".." segments resolve before comparing. Appending the
     * separator stops a sibling such as "/sdcard2" from matching base "/sdcard". For example,
     * entry "../x" resolves above the base and throws IOException.
     */
    private static File resolveEntry(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return target;
    }

    /**
     * Swallowing close errors lets the finally blocks attempt all three closes even if one of them
     * fails.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only the first call's Context is used; later arguments are ignored and the same instance is
     * returned.
     */
    public static ZipExtractor getInstance(Context con) {

        if (zipExtractor == null) {
            zipExtractor = new ZipExtractor(con);
        }

        return zipExtractor;
    }

    /**
     * The method is used to unzip the zipped file present in the filepath
     * to external storage and records whether a manifest file is present.
     * Returns false on an I/O error, else true.
     *
     * @param filePath
     * @return
     */
    public boolean unpackZip(String filePath, String zipname) {
        // The streams are declared outside the try so the finally block can close whichever were
        // opened, wherever the failure happened.
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            String filename;
            is = new FileInputStream(filePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // getNextEntry positions the stream at that entry's data, so the read loop below gets
            // only this entry's bytes until it returns -1.
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // checking if manifest file is present or not
                if (MANIFEST.equals(filename)) {
                    // The match is exact, so only a root-level "manifest.json" sets the flag;
                    // "dir/manifest.json" does not. The field write and the setter change the same
                    // flag.
                    isManifestFilePresent = true;
                    setManifestFilePresent(true);
                    setManifestFileName(filename);
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                File target = resolveEntry(Environment.getExternalStorageDirectory(), filename);

                // The target is resolved before the directory test, so directory entries are
                // checked too. An escaping name raises IOException, the method returns false, and
                // entries already written stay on disk.
                if (ze.isDirectory()) {
                    File fmd = target;
                    fmd.mkdirs();
                    continue;
                }

                // Parents are created here because an archive need not list directory entries
                // before the files inside them.
                target.getParentFile().mkdirs();
                fout = new FileOutputStream(target);
                while ((count = zis.read(buffer)) != -1) {
                    Log.d("ZIP", "Written zip");
                    fout.write(buffer, 0, count);
                }

                // The stream is closed and nulled after each entry so the next entry opens a fresh
                // one and the finally block does not close it again.
                fout.close();
                fout = null;
                zis.closeEntry();
            }

            zis.close();

        } catch (IOException e) {
            // An I/O failure, including an entry rejected by resolveEntry, makes the method return
            // false.
            Log.d("DfuZip", "exception", e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.d("DfuZip", "other exception", e);
        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
            closeQuietly(is);
        }

        return true;
    }

    /**
     * Unzip the file behind the given content URI to external storage
     *
     * @param path
     * @return
     */
    public boolean unpackZip(Uri path) {
        // Works like the file-path overload but opens the URI through the ContentResolver of the
        // stored Context, and it returns false for any exception, not only IOException.
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            String filename;

            is = context.getContentResolver().openInputStream(path);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // checking if manifest file is present or not
                if (MANIFEST.equals(filename)) {
                    isManifestFilePresent = true;
                    setManifestFilePresent(true);
                    setManifestFileName(filename);
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                File target = resolveEntry(Environment.getExternalStorageDirectory(), filename);

                if (ze.isDirectory()) {
                    File fmd = target;
                    fmd.mkdirs();
                    continue;
                }

                target.getParentFile().mkdirs();
                fout = new FileOutputStream(target);
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                fout = null;
                zis.closeEntry();
            }

            zis.close();

        } catch (IOException e) {
            Log.d("DfuZip", "exception", e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.d("DfuZip", "other exception", e);
            return false;
        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
            closeQuietly(is);
        }

        return true;
    }

    /**
     * The method is used to read the manifest data from the manifest file.
     * Method expects the file path to be passed as parameter and return the
     * string data present in the manifest file.
     *
     * @param manifestFilePath
     * @return
     */
    public String readManifestFile(String manifestFilePath) {
        // A null path returns null without opening anything.
        String json = null;
        InputStream is = null;
        try {

            if (manifestFilePath != null) {
                is = new FileInputStream(manifestFilePath);

                // The buffer is sized from the byte count the stream reports as available, and its
                // contents are decoded as UTF-8.
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                json = new String(buffer, "UTF-8");
            }
        } catch (IOException ex) {
            // An I/O failure returns null, the same result as a null path.
            Log.d("ZipExtractor", "Exception raised during reading json file", ex);
            ex.printStackTrace();
            return null;
        } finally {
            closeQuietly(is);
        }

        return json;
    }

    /**
     * This method reads the application FileInfo
     * from the manifest data using gson (google).
     *
     * @param manifestData
     * @return
     */
    public FileInfo getApplicationInfo(String manifestData) {
        // The whole manifest JSON is parsed into ManifestFile and only its application entry is
        // returned. Null data gives null, and any exception during parsing or lookup is logged and
        // also gives null.
        FileInfo applicationFileInfo = null;
        try {
            if (manifestData != null) {
                Gson gson = new Gson();
                ManifestFile manifestPojo = gson.fromJson(manifestData, ManifestFile.class);
                applicationFileInfo = manifestPojo.getManifest().getApplicationInfo();
            }
        } catch (Exception ex) {
            Log.d("ZipExtractor", "Exception raised during getting application information", ex);
            ex.printStackTrace();
            return null;
        }

        return applicationFileInfo;

    }

    /**
     * Same parse as getApplicationInfo, but it returns the EPROM entry of the manifest.
     */
    public FileInfo getEpromInfo(String manifestData) {
        FileInfo epromFileInfo = null;
        try {
            if (manifestData != null) {
                Gson gson = new Gson();
                ManifestFile manifestPojo = gson.fromJson(manifestData, ManifestFile.class);
                epromFileInfo = manifestPojo.getManifest().getEpromInfo();
            }
        } catch (Exception ex) {
            Log.d("ZipExtractor", "Exception raised during getting application information", ex);
            ex.printStackTrace();
            return null;
        }

        return epromFileInfo;
    }

    /**
     * This method to be used when watch uses nordic ble chip to perform dfu operation.
     *
     * @param zipFilePath
     * @param manifestOTAZipPath
     * @return
     */
    public ZipInformation unpackNordicZip(String zipFilePath, String manifestOTAZipPath) {
        // zipFilePath is passed to openFileInput, so it names a file in the app's private files
        // directory. All entries are written back there, flattened to their last name segment.
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        // Each name stays null unless an entry of that kind is found.
        ZipInformation ZipInfo = new ZipInformation();
        Log.d(TAG, "ZipfileName :" + zipFilePath);
        try {
            String filename;

            is = context.openFileInput(zipFilePath);

            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                // Names are cut to their last segment, so "fw/app.bin" becomes "app.bin" and
                // same-named files from different folders overwrite one another.
                if (filename.contains("/")) {
                    Log.d(TAG, "Filename length :" + filename.split("/").length);

                    // split drops trailing empty strings, so a directory entry "dir/" gives one
                    // segment and keeps its name, while "a/b/" gives two and becomes "b".
                    if ((filename.split("/").length > 1)) {
                        filename = filename.split("/")[filename.split("/").length - 1];
                        if (filename == null) {
                            return null;
                        }

                    } else {
                        Log.d(TAG, "File length is one");
                    }
                }

                // checking manifest file present or not.
                if (MANIFEST.equals(filename)) {
                    Log.d(TAG, "manifest file found");
                    // The prefix is joined with no separator added, so it needs its own trailing
                    // one, e.g. "ota/" + "manifest.json".
                    ZipInfo.setManifestFileName(manifestOTAZipPath + filename);
                }
                // getting bin and dat files.
                if (filename.endsWith(".bin")) {
                    Log.d(TAG, "bin file found");
                    // If the archive holds several .bin or .dat entries, the last one seen wins.
                    ZipInfo.setBinFileName(filename);
                }
                if (filename.endsWith(".dat")) {
                    Log.d(TAG, "dat file found");
                    ZipInfo.setDatFileName(filename);
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    Log.d(TAG, "Creating directory : " + filename);
                    // Directories are created under getFilesDir(); after flattening, "a/b/"
                    // creates only "b".
                    File fmd = new File(context.getFilesDir() + File.separator + filename);
                    fmd.mkdirs();
                    continue;
                }

                Log.d(TAG, "FileName is : " + filename);

                // MODE_PRIVATE creates or truncates the file in the app's files directory.
                fout = context.openFileOutput(filename, Context.MODE_PRIVATE);

                while ((count = zis.read(buffer)) != -1) {
                    Log.d(TAG, "Zip extracting");
                    fout.write(buffer, 0, count);
                }
                fout.close();
                fout = null;
                zis.closeEntry();
            }
            zis.close();
        } catch (IOException e) {
            // Any failure returns null rather than a partial ZipInformation; files already
            // extracted remain.
            Log.d(TAG, "exception", e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.d(TAG, "other exception", e);
            return null;
        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
            closeQuietly(is);
        }
        return ZipInfo;
    }
}
