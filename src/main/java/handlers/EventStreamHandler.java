/*
 * Keeps MainActivity's eventSink field set to the Dart listener's sink from onListen, and sets it
 * to null on onCancel. The field is written directly, so the activity sees whichever sink was set
 * last.
 */
package handlers;

import com.belvotia.MainActivity;

import io.flutter.plugin.common.EventChannel;

/**
 * Attaches the Dart listener's sink to the activity while it listens.
 */
public final class EventStreamHandler implements EventChannel.StreamHandler {
    private final MainActivity activity;

    public EventStreamHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        activity.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        activity.eventSink = null;
    }
}
