/*
 * Hosts the Flutter UI and bridges two channels to the VPN side. Calls on the method channel go
 * through onVpnMethodCall to handlers that start or stop BelvoTiaService, query NativeCore,
 * request the system VPN permission or install an APK, and the event channel's sink receives
 * vpn_result events. A connect first checks VpnService.prepare; when a consent dialog is needed,
 * the config and Result are parked in fields until onActivityResult resumes or rejects them.
 * startVpnService registers a callback on BelvoTiaService that later answers the Result through
 * answerVpnResult. onCreate installs a crash logger, registers a result receiver and starts a
 * background preheat thread.
 */
package com.belvotia;

import functions.Callback;

import tasks.PreheatRunnable;

import text.Encodings;
import text.JsonUtils;

import common.CoreUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import jobs.PreheatTask;

import compat.ReceiverCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import handlers.EventStreamHandler;
import handlers.VpnMethodHandler;
import handlers.VpnResultReceiver;

import base.KeyValue;
import base.Unit;

import collections.Maps;

/**
 * Flutter host activity. It links the vpn method channel and the events channel to
 * BelvoTiaService and NativeCore.
 */
public final class MainActivity extends FlutterActivity {
    private static final String EVENT_CHANNEL = "com.belvotia/events";
    private static final String METHOD_CHANNEL = "com.belvotia/vpn";
    private static final String TAG = "ChanglianMainActivity";
    private static final int VPN_PERMISSION_REQUEST = 1001;

    /**
     * Read by answerVpnResult; events are dropped while it is null.
     */
    public EventChannel.EventSink eventSink;
    /**
     * pendingConfigJson and pendingMethodResult hold a connect waiting on the consent dialog;
     * onActivityResult clears both.
     */
    private String pendingConfigJson;
    private MethodChannel.Result pendingMethodResult;
    /**
     * Holds a requestPermission call until the consent dialog returns.
     */
    private MethodChannel.Result permissionRequestResult;
    private EventChannel vpnEventChannel;
    private MethodChannel vpnMethodChannel;
    private final VpnResultReceiver vpnResultReceiver = new VpnResultReceiver(this);
    /**
     * Static so it outlives activity recreation; installCrashHandler compares it with the current
     * default to avoid wrapping itself.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Static entry points that forward to the private bodies below.
     */
    public static void preheatFromFlutter(String workDir, String libraryPath) {
        preheatOnRequest(workDir, libraryPath);
    }

    public static void runPreheatOnCreate(MainActivity mainActivity, String workDir, String libraryPath) {
        preheatOnCreate(mainActivity, workDir, libraryPath);
    }

    private final void checkVpnPermission(MethodChannel.Result result) {
        Intent intentPrepare = VpnService.prepare(this);
        // prepare returns null when consent is already given, so this answers {granted:
        // true/false} without showing any dialog.
        result.success(Maps.singletonMap(new KeyValue("granted", Boolean.valueOf(intentPrepare == null))));
    }

    public static void handleMethodCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        onVpnMethodCall(mainActivity, call, result);
    }

    public static Unit deliverVpnResult(MethodChannel.Result result, MainActivity mainActivity, String vpnResult) {
        return answerVpnResult(result, mainActivity, vpnResult);
    }

    // Copies the bundled geoip database into <baseDir>/core on first run.
    private final void extractGeoFilesIfNeeded(String baseDir) {
        File file = new File(baseDir, "core");
        if (!file.exists()) {
            file.mkdirs();
        }
        File geoFile = new File(file, "geoip.dat");
        if (geoFile.exists()) {
            return;
        }
        try {
            InputStream inputStreamOpen = getAssets().open("flutter_assets/assets/geodata/geoip.dat");
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(geoFile);
                try {
                    byte[] bArr = new byte[8192];
                    // read returns -1 at end of stream; each pass copies up to 8192 bytes.
                    for (int i = inputStreamOpen.read(bArr); i >= 0; i = inputStreamOpen.read(bArr)) {
                        fileOutputStream.write(bArr, 0, i);
                    }
                } catch (Throwable th) {
                    // Closes with the original throwable attached, then rethrows so the outer
                    // catch logs it.
                    CoreUtils.closeFinally(fileOutputStream, th);
                    throw th;
                }
                fileOutputStream.close();
            } catch (Throwable th) {
                CoreUtils.closeFinally(inputStreamOpen, th);
                throw th;
            }
            // Normal-path close of the input; the output was already closed just above.
            CoreUtils.closeFinally(inputStreamOpen, null);
            Log.i(TAG, "geoip.dat extracted to " + geoFile.getAbsolutePath());
        } catch (Throwable th) {
            Log.e(TAG, "Failed to extract geoip.dat: " + th.getClass().getSimpleName() + ": " + th.getMessage(), th);
            // Deletes any partial copy, because an existing geoip.dat makes later calls return
            // early without copying.
            geoFile.delete();
        }
    }

    private final void handleConnect(String configJson, MethodChannel.Result result) {
        Intent intentPrepare = VpnService.prepare(this);
        if (intentPrepare == null) {
            startVpnService(configJson, result);
            return;
        }
        // A dialog is already showing for an earlier request, so no second one starts. The earlier
        // connect Result is answered with permission_dialog_busy and replaced by this one, which
        // onActivityResult then serves.
        if (this.permissionRequestResult != null || this.pendingMethodResult != null) {
            MethodChannel.Result earlierResult = this.pendingMethodResult;
            if (earlierResult != null) {
                earlierResult.success(Maps.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("error", "permission_dialog_busy")));
            }
            this.pendingConfigJson = configJson;
            this.pendingMethodResult = result;
            return;
        }
        this.pendingConfigJson = configJson;
        this.pendingMethodResult = result;
        // Request code 1001 routes the dialog's answer to onActivityResult.
        startActivityForResult(intentPrepare, VPN_PERMISSION_REQUEST);
    }

    private final void handleDisconnect(MethodChannel.Result result) {
        Intent intent = new Intent(this, BelvoTiaService.class);
        // Answers ok right after sending the stop intent, without waiting for the service to stop.
        intent.setAction("com.belvotia.action.STOP");
        startService(intent);
        result.success(Maps.singletonMap(new KeyValue("ok", Boolean.TRUE)));
    }

    private final void handleGuardianStatus(MethodChannel.Result result) {
        String status;
        // A stopped service yields a fixed idle JSON that includes max_retries; a native failure
        // yields the idle JSON without it.
        if (BelvoTiaService._isRunning) {
            try {
                status = NativeCore.INSTANCE.queryGuardianStatus();
            } catch (Throwable unused) {
                status = "{\"state\":\"idle\",\"needs_full_reconnect\":false,\"consecutive_failures\":0}";
            }
        } else {
            status = "{\"state\":\"idle\",\"needs_full_reconnect\":false,\"consecutive_failures\":0,\"max_retries\":5}";
        }
        result.success(status);
    }

    private final void handleStatus(MethodChannel.Result result) {
        String status;
        if (BelvoTiaService._isRunning) {
            try {
                status = NativeCore.INSTANCE.queryVpnStatus();
            } catch (Throwable th) {
                // Backslashes are escaped first so the ones added for quotes and newlines are not
                // doubled again; a null message becomes "null". Example: a"b becomes a\"b inside
                // the error field.
                String message = String.valueOf(th.getMessage())
                        .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
                status = JsonUtils.normalize("{\"running\":false,\"error\":\"" + message + "\"}");
            }
        } else {
            status = "{\"running\":false,\"core\":\"ChanglianCore\",\"active_profile\":\"\",\"exit_ip\":\"\",\"uptime_sec\":0,\"error\":null}";
        }
        result.success(status);
    }

    private final void installApk(String filePath, MethodChannel.Result result) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                result.error("FILE_NOT_FOUND", "APK file not found: " + filePath, null);
                return;
            }
            // getUriForFile throws when the file is not under the provider's configured paths,
            // which ends in the catch as INSTALL_ERROR.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // setFlags replaces all flags with the read grant, and addFlags then adds NEW_TASK, so
            // the installer can read the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            result.success(null);
        } catch (Exception e) {
            Log.e(TAG, "installApk error: " + e.getMessage(), e);
            String message = e.getMessage();
            if (message == null) {
                message = "unknown error";
            }
            result.error("INSTALL_ERROR", message, null);
        }
    }

    private final void installCrashHandler() {
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Returns when the current default is already this handler, so recreating the activity
        // does not chain the handler to itself.
        if (crashHandler != null && crashHandler == defaultUncaughtExceptionHandler) {
            return;
        }
        final Context context = getApplicationContext();
        // Captures the application context and the handler that was default before, so crashes are
        // logged and then passed on.
        crashHandler = (thread, th) -> logCrash(context, defaultUncaughtExceptionHandler, thread, th);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    private static final void logCrash(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Thread t, Throwable e) {
        try {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            // One report: timestamp, SDK level, device model, thread name, exception class and
            // message, then the full stack trace.
            String str = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "] SDK=" + Build.VERSION.SDK_INT + " model=" + Build.MODEL + " thread=" + t.getName() + "\n" + e.getClass().getName() + ": " + e.getMessage() + "\n" + stringWriter + "\n";
            // getExternalFilesDir can return null when external storage is unavailable; internal
            // storage is used then.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                externalFilesDir = context.getFilesDir();
            }
            File file = new File(externalFilesDir, "crash_log.txt");
            Charset charset = Encodings.DEFAULT;
            // Append the report to the crash log
            FileOutputStream stream = new FileOutputStream(file, true);
            try {
                CoreUtils.writeText(stream, str, charset);
            } catch (Throwable th) {
                CoreUtils.closeFinally(stream, th);
                throw th;
            }
            stream.close();
            Log.e(TAG, "CRASH written to " + file.getAbsolutePath());
        } catch (Throwable unused) {
        }
        if (uncaughtExceptionHandler != null) {
            // Passes the crash on so the usual crash handling continues.
            uncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    private static final void preheatOnCreate(MainActivity mainActivity, String workDir, String libraryPath) {
        try {
            // Geo data extraction runs first, at any API level; only the native preheat is gated
            // below.
            mainActivity.extractGeoFilesIfNeeded(workDir);
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt < Build.VERSION_CODES.Q) {
                Log.i(TAG, "Mihomo preheat skipped on API " + sdkInt + " (requires API 29+)");
                return;
            }
            String error = NativeCore.INSTANCE.preheatMihomo(workDir, libraryPath);
            // An empty string from preheatMihomo means success; any other text is the error and is
            // only logged.
            if (error.length() > 0) {
                Log.w(TAG, "Mihomo preheat failed (non-fatal): " + error);
                return;
            }
            Log.i(TAG, "Mihomo preheat succeeded");
        } catch (Throwable th) {
            Log.w(TAG, "Mihomo preheat exception (non-fatal): " + th.getClass().getSimpleName() + ": " + th.getMessage());
        }
    }

    private final void requestVpnPermission(MethodChannel.Result result) {
        Intent intentPrepare = VpnService.prepare(this);
        if (intentPrepare == null) {
            result.success(Maps.singletonMap(new KeyValue("granted", Boolean.TRUE)));
        } else {
            // Answered by onActivityResult when the dialog returns.
            this.permissionRequestResult = result;
            startActivityForResult(intentPrepare, VPN_PERMISSION_REQUEST);
        }
    }

    private final void setupEventChannel(FlutterEngine flutterEngine) {
        EventChannel eventChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL);
        eventChannel.setStreamHandler(new EventStreamHandler(this));
        this.vpnEventChannel = eventChannel;
    }

    private final void setupMethodChannel(FlutterEngine flutterEngine) {
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(new VpnMethodHandler(this));
        this.vpnMethodChannel = methodChannel;
    }

    private static final void onVpnMethodCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        try {
            String method = call.method;
            // A null method name falls through to notImplemented.
            if (method != null) {
                switch (method) {
                    case "status":
                        mainActivity.handleStatus(result);
                        return;
                    case "preheat": {
                        // Runs on its own thread and answers at once, without waiting for the
                        // preheat to finish.
                        String libraryPath = mainActivity.getApplicationInfo().nativeLibraryDir + "/libmihomo.so";
                        String absolutePath = mainActivity.getFilesDir().getAbsolutePath();
                        new Thread(new PreheatTask(absolutePath, libraryPath), "mihomo-preheat-channel").start();
                        result.success(null);
                        return;
                    }
                    case "guardianStatus":
                        mainActivity.handleGuardianStatus(result);
                        return;
                    case "acknowledgeReconnect": {
                        // Forwarded only while the service runs; native errors are ignored and the
                        // call always answers success.
                        if (BelvoTiaService._isRunning) {
                            try {
                                NativeCore.INSTANCE.acknowledgeGuardianReconnect();
                            } catch (Throwable unused) {
                            }
                        }
                        result.success(null);
                        return;
                    }
                    case "disconnect":
                        mainActivity.handleDisconnect(result);
                        return;
                    case "checkPermission":
                        mainActivity.checkVpnPermission(result);
                        return;
                    case "requestPermission":
                        mainActivity.requestVpnPermission(result);
                        return;
                    case "installApk": {
                        String path = call.argument("path");
                        if (path == null) {
                            result.error("INVALID_ARGUMENT", "path is required", null);
                            return;
                        }
                        mainActivity.installApk(path, result);
                        return;
                    }
                    case "connect": {
                        String config = call.argument("config");
                        // A missing config is sent on as an empty string.
                        mainActivity.handleConnect(config == null ? "" : config, result);
                        return;
                    }
                    default:
                        break;
                }
            }
            result.notImplemented();
        } catch (Throwable th) {
            Log.e(TAG, "MethodChannel[" + call.method + "] uncaught: " + th.getClass().getSimpleName() + ": " + th.getMessage(), th);
            try {
                result.error("INTERNAL_ERROR", th.getMessage(), null);
            } catch (Throwable unused) {
            }
        }
    }

    private static final void preheatOnRequest(String workDir, String libraryPath) {
        try {
            // Unlike preheatOnCreate, the returned error text is ignored here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NativeCore.INSTANCE.preheatMihomo(workDir, libraryPath);
            }
        } catch (Throwable th) {
            Log.w(TAG, "Flutter-triggered preheat exception: " + th.getMessage());
        }
    }

    private final void startVpnService(String configJson, MethodChannel.Result result) {
        Callback callback = obj -> deliverVpnResult(result, this, (String) obj);
        // A static slot on the service, so a later connect overwrites it and only the newest
        // Result is answered through it.
        BelvoTiaService.startResultCallback = callback;
        Intent intent = new Intent(this, BelvoTiaService.class);
        intent.setAction("com.belvotia.action.START");
        intent.putExtra("config_json", configJson);
        startForegroundService(intent);
    }

    private static final Unit answerVpnResult(MethodChannel.Result result, MainActivity mainActivity, String vpnResult) {
        // "ok" becomes {ok: true}; any other string is passed back as the error, e.g. "x" gives
        // {ok: false, error: "x"}.
        if (vpnResult.equals("ok")) {
            if (result != null) {
                result.success(Maps.singletonMap(new KeyValue("ok", Boolean.TRUE)));
            }
        } else if (result != null) {
            result.success(Maps.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("error", vpnResult)));
        }
        // The event is sent even when there is no Result to answer.
        EventChannel.EventSink eventSink = mainActivity.eventSink;
        if (eventSink != null) {
            eventSink.success(Maps.mapOf(new KeyValue("type", "vpn_result"), new KeyValue("result", vpnResult)));
        }
        return Unit.INSTANCE;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        setupMethodChannel(flutterEngine);
        setupEventChannel(flutterEngine);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN consent request is handled here.
        if (requestCode != VPN_PERMISSION_REQUEST) {
            return;
        }
        // A result code other than RESULT_OK is a denial. Both the permission and connect results
        // are answered, and the pending state is cleared.
        if (resultCode != RESULT_OK) {
            MethodChannel.Result result = this.permissionRequestResult;
            if (result != null) {
                result.success(Maps.singletonMap(new KeyValue("granted", Boolean.FALSE)));
            }
            this.permissionRequestResult = null;
            MethodChannel.Result connectResult = this.pendingMethodResult;
            if (connectResult != null) {
                connectResult.success(Maps.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("error", "vpn_permission_denied")));
            }
            this.pendingMethodResult = null;
            this.pendingConfigJson = null;
            return;
        }
        // On consent, the permission call is answered first and then any parked connect starts
        // with its config, or an empty one.
        MethodChannel.Result result = this.permissionRequestResult;
        if (result != null) {
            result.success(Maps.singletonMap(new KeyValue("granted", Boolean.TRUE)));
        }
        this.permissionRequestResult = null;
        String configJson = this.pendingConfigJson;
        if (configJson == null) {
            configJson = "";
        }
        MethodChannel.Result connectResult = this.pendingMethodResult;
        // Fields are cleared before startVpnService, so a connect that arrives during the start is
        // parked fresh.
        this.pendingConfigJson = null;
        this.pendingMethodResult = null;
        if (connectResult != null) {
            startVpnService(configJson, connectResult);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so crashes during engine setup are also logged.
        installCrashHandler();
        super.onCreate(savedInstanceState);
        // Not exported, so only broadcasts from inside the app reach the receiver.
        ReceiverCompat.registerReceiver(this, this.vpnResultReceiver, new IntentFilter("com.belvotia.VPN_RESULT"), Context.RECEIVER_NOT_EXPORTED);
        final String libraryPath = getApplicationInfo().nativeLibraryDir + "/libmihomo.so";
        final String absolutePath = getFilesDir().getAbsolutePath();
        new Thread(new PreheatRunnable(this, absolutePath, libraryPath), "mihomo-preheat").start();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(this.vpnResultReceiver);
        super.onDestroy();
    }
}
