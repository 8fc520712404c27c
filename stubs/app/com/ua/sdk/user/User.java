package com.ua.sdk.user;

/**
 * Stand-in for the fitness platform SDK's signed-in user: only its id.
 */
public class User {

    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
