/*
 * Holds the server address, branding, build, library type and version as public static fields that
 * any code can reassign at run time.
 */
package com.garbero.android.variant;

public class Variant {
    public static String serverUrl = "https://panel.garbero.com";
    public static Branding branding = Branding.UTest;
    public static Build build = Build.Stable;
    public static LibraryType type = LibraryType.Production;
    public static int versionCode = 1913;
    public static String versionName = "Garbero client library for Android  v1.9.13";
}
