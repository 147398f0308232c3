/*
 * Turns the service's VPN_RESULT broadcast into an answer. The result extra goes to the pending
 * start callback, which is read and cleared before it is invoked, so only the first broadcast
 * reaches it. With no callback pending, the result goes to MainActivity.deliverVpnResult instead.
 */
package handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvotia.BelvoTiaService;
import com.belvotia.MainActivity;

import functions.Callback;

/**
 * Answers the pending connect with the service's VPN_RESULT through its callback, taken once.
 */
public final class VpnResultReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public VpnResultReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String result = intent.getStringExtra(BelvoTiaService.EXTRA_RESULT);
        Callback callback = BelvoTiaService.startResultCallback;
        BelvoTiaService.startResultCallback = null;
        if (callback != null) {
            callback.invoke(result);
        } else {
            MainActivity.deliverVpnResult(null, activity, result);
        }
    }
}
