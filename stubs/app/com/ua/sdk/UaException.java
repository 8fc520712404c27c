package com.ua.sdk;

/**
 * Stand-in for the fitness platform SDK's error type.
 */
public class UaException extends Exception {

    public UaException(String message) {
        super(message);
    }
}
