package app.service;

/**
 * The browser options of an openUrlInApp message.
 */
public final class RequestSettings {
    public final boolean showTitle;

    public RequestSettings(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
