// Stand-in for the Nordic DFU library's manifest entry (no.nordicsemi.android.dfu.manifest.FileInfo):
// plain data that Gson fills from one image's entry of a DFU zip's manifest.json.
package no.nordicsemi.android.dfu.manifest;

import com.google.gson.annotations.SerializedName;

public class FileInfo {
    @SerializedName("bin_file")
    private String binFileName;
    @SerializedName("dat_file")
    private String datFileName;

    public String getBinFileName() {
        return binFileName;
    }

    public String getDatFileName() {
        return datFileName;
    }
}
