package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): a notice the core asks the app to show. */
public final class Notification {
    private final String title;
    private final String body;

    public Notification(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
