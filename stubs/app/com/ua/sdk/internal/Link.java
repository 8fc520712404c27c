package com.ua.sdk.internal;

/**
 * Stand-in for the fitness platform SDK's link of an entity: an id and an href.
 */
public class Link {

    private final String id;
    private final String href;

    public Link(String id, String href) {
        this.id = id;
        this.href = href;
    }

    public String getId() {
        return id;
    }

    public String getHref() {
        return href;
    }
}
