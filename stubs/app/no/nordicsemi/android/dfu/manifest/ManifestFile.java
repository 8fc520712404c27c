// Stand-in for the Nordic DFU library's manifest file (no.nordicsemi.android.dfu.manifest.ManifestFile):
// plain data that Gson fills from a DFU zip's manifest.json.
package no.nordicsemi.android.dfu.manifest;

public class ManifestFile {
    private Manifest manifest;

    public Manifest getManifest() {
        return manifest;
    }
}
