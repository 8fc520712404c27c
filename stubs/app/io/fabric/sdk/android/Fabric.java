package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK's entry point, which starts crash-reporting kits. A crash-reporting
 * service is not rebuilt here: with() starts no kit and nothing is sent anywhere.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
