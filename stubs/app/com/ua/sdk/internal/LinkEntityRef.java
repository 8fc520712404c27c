package com.ua.sdk.internal;

import com.ua.sdk.EntityRef;

/**
 * Stand-in for the fitness platform SDK's entity reference built from a link's id and href.
 */
public class LinkEntityRef<T> implements EntityRef<T> {

    private final String id;
    private final String href;

    public LinkEntityRef(String id, String href) {
        this.id = id;
        this.href = href;
    }
}
