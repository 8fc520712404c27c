package com.ua.sdk.internal;

/**
 * Stand-in for the fitness platform SDK's argument checks.
 */
public final class Precondition {

    private Precondition() {
    }

    public static void isNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }
}
