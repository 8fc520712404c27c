/*
 * Two build kinds, Stable and Test; Variant.build defaults to Stable.
 */
package com.garbero.android.variant;

public enum Build {
    Stable,
    Test
}
