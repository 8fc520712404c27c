package com.ua.sdk;

/**
 * Stand-in for the fitness platform SDK's reference to an entity of type T.
 */
public interface EntityRef<T> {
}
