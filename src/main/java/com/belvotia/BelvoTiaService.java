package com.belvotia;

import functions.Callback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * Runs the native core on the TUN device. START reports "ok" or the error text as a VPN_RESULT
 * broadcast; STOP stops the core and the service.
 */
public final class BelvoTiaService extends VpnService {
    public static final String ACTION_START = "com.belvotia.action.START";
    public static final String ACTION_STOP = "com.belvotia.action.STOP";
    public static final String ACTION_RESULT = "com.belvotia.VPN_RESULT";
    public static final String EXTRA_RESULT = "result";
    private static final String TAG = "BelvoTiaService";
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;
    private static final String TUN_ADDRESS = "172.19.0.1";
    private static final int TUN_PREFIX = 30;

    /**
     * True only between a core start that returned an empty error and the next stopCore; volatile
     * so a write is seen by reads on other threads.
     */
    public static volatile boolean _isRunning;
    // Answers the pending connect; VpnResultReceiver takes it once.
    public static Callback startResultCallback;

    /**
     * The open TUN descriptor, or null when none is held; closeTun releases it and sets it back to
     * null.
     */
    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch, so nothing is done.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            // The foreground notification goes up on each START, even one that then fails.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Stopping first lets a second START replace a running core rather than build a second
            // TUN device beside it.
            stopCore();
            String result = startCore(intent.getStringExtra("config_json"));
            // setPackage limits the broadcast to receivers in this app.
            sendBroadcast(new Intent(ACTION_RESULT).setPackage(getPackageName()).putExtra(EXTRA_RESULT, result));
            // On any result but "ok" the service stops itself; the error has already been
            // broadcast.
            if (!"ok".equals(result)) {
                stopSelf();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopCore();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists is allowed, so this can run on every START.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
    }

    /**
     * Returns "ok" once the core runs on the TUN device, else the error text.
     */
    private String startCore(String configJson) {
        tun = new Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(TUN_ADDRESS, TUN_PREFIX)
                .addRoute("0.0.0.0", 0)
                .establish();
        // establish returns null when the app is not prepared for VPN or its permission was
        // revoked; the fixed error text is sent instead.
        if (tun == null) {
            return "tun_establish_failed";
        }
        String error;
        try {
            error = NativeCore.INSTANCE.startVpnBackend(configJson, tun.getFd(), TUN_ADDRESS + "/" + TUN_PREFIX,
                    getApplicationInfo().nativeLibraryDir + "/libmihomo.so");
        } catch (Throwable th) {
            // A throw from the native call becomes its message; String.valueOf turns a null
            // message into the text "null".
            error = String.valueOf(th.getMessage());
        }
        if (error.isEmpty()) {
            _isRunning = true;
            return "ok";
        }
        Log.w(TAG, "core start failed: " + error);
        // On failure the device is closed here, because _isRunning stays false and the device
        // would otherwise stay open until the next stopCore.
        closeTun();
        return error;
    }

    private void stopCore() {
        // The native stop runs only after a successful start; a throw from it is logged so the TUN
        // device still gets closed.
        if (_isRunning) {
            try {
                NativeCore.INSTANCE.stopVpnBackend();
            } catch (Throwable th) {
                Log.w(TAG, "core stop failed: " + th.getMessage());
            }
        }
        closeTun();
        _isRunning = false;
    }

    private void closeTun() {
        if (tun == null) {
            return;
        }
        try {
            tun.close();
        } catch (Exception e) {
            Log.w(TAG, "TUN close failed: " + e.getMessage());
        }
        // Setting the field to null makes a second closeTun return at once.
        tun = null;
    }
}
