/*
 * Forwards every method call on the channel it is registered with, unchanged, to the static
 * MainActivity.handleMethodCall, together with the activity given at construction; that method
 * answers through the passed Result.
 */
package handlers;

import com.belvotia.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The com.belvotia/vpn channel's handler: each call goes to MainActivity.handleMethodCall.
 */
public final class VpnMethodHandler implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;

    public VpnMethodHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity.handleMethodCall(activity, call, result);
    }
}
