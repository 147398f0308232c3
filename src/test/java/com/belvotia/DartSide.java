/*
 * Stands in for the Dart side in tests. It builds MainActivity with Robolectric, sends method
 * calls through the Flutter engine's BinaryMessenger, and records each answer and event as a line
 * in output. It also answers the VPN permission dialog and runs started BelvoTiaService intents
 * itself, since Robolectric only records them. Each call drains the started services and the main
 * looper before returning, so its results are in output when it returns.
 */
package com.belvotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * The Dart side and Android's part, for the start and the tests: MainActivity's lifecycle, calls
 * and events through the Flutter stand-in, the permission dialog, and the started services.
 */
final class DartSide {
    static final String EVENTS = "com.belvotia/events";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BinaryMessenger messenger;
    final List<String> output = new ArrayList<>();
    /**
     * The running service controller, kept across intents so that STOP reaches the instance START
     * made; it is null once the service stops itself.
     */
    private ServiceController<BelvoTiaService> service;

    DartSide() {
        // A fresh install: nothing of an earlier run in this JVM runs.
        BelvoTiaService._isRunning = false;
        BelvoTiaService.startResultCallback = null;
        NativeCore.INSTANCE.stopVpnBackend();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Waiting for the preheat thread before listening keeps its run from overlapping the calls
        // that follow.
        awaitPreheat();
        // Events are written with the map's toString, for example "event {type=vpn_result,
        // result=ok}".
        messenger.listen(EVENTS, null, event -> output.add("event " + event));
    }

    void call(String method, Object arguments) {
        messenger.invokeMethod("com.belvotia/vpn", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                output.add(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                output.add(method + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                output.add(method + " -> not implemented");
            }
        });
        // Services the call started are run before returning, so their broadcasts and answers are
        // in output afterwards.
        runServices();
    }

    /** Once granted, the permission is held. */
    void answerDialog(boolean granted) {
        if (granted) {
            ShadowVpnService.setPrepareResult(null);
        }
        // A dialog must be pending; with none, getNextStartedActivityForResult gives null and this
        // line throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        runServices();
    }

    String last() {
        return output.get(output.size() - 1);
    }

    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // The controller is created once and reused, so successive intents reach one service
            // instance, as on a device.
            if (service == null) {
                service = Robolectric.buildService(BelvoTiaService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            // A service that stopped itself, after a failed START or a STOP, is destroyed and
            // dropped, so the next intent builds a fresh one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Idling the main looper delivers the VPN_RESULT broadcast and any answers posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins every live thread named mihomo-preheat; it is static so tests that build another
     * activity can wait as well.
     */
    static void awaitPreheat() {
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("mihomo-preheat")) {
                    thread.join();
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
