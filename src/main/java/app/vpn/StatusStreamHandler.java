/*
 * A new listen replaces any earlier sink and a cancel clears it, so senders that check statusSink
 * for null, such as MainThreadTask, drop status events while Dart is not listening.
 */
package app.vpn;

import com.neo.neo_client.MainActivity;

import io.flutter.plugin.common.EventChannel;

/**
 * Serves the neo/vpn_status stream: the activity's statusSink is set while Dart listens.
 */
public final class StatusStreamHandler implements EventChannel.StreamHandler {
    public final MainActivity activity;

    public StatusStreamHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        this.activity.statusSink = events;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.activity.statusSink = null;
    }
}
