/*
 * Two branding choices, UTest and Blue; Variant.branding defaults to UTest.
 */
package com.garbero.android.variant;

public enum Branding {
    UTest,
    Blue
}
