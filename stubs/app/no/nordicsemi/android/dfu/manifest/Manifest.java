// Stand-in for the Nordic DFU library's manifest (no.nordicsemi.android.dfu.manifest.Manifest):
// plain data that Gson fills from the "manifest" object of a DFU zip's manifest.json.
package no.nordicsemi.android.dfu.manifest;

public class Manifest {
    private FileInfo application;
    private FileInfo eeprom;

    public FileInfo getApplicationInfo() {
        return application;
    }

    public FileInfo getEpromInfo() {
        return eeprom;
    }
}
