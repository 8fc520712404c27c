/*
 * Production or PreProduction; Constants derives MAX_MESSAGES_SIZE from Variant.type.
 */
package com.garbero.android.variant;

public enum LibraryType {
    Production,
    PreProduction
}
