/*
 * Checks MainActivity's side of the vpn channel through DartSide: permission checks and requests,
 * unknown methods, and throws inside handlers. It also checks idle status answers, installApk's
 * argument checks and installer intent, event delivery until cancel, and receiver removal in
 * onDestroy. The last tests cover geoip copying with preheat logging, and the crash handler that
 * appends to a log file and then hands the exception on. Each test starts from a fresh DartSide.
 */
package com.belvotia;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The broadcast the service sends, limited to this package as the service limits it.
     */
    private static final Intent VPN_RESULT = new Intent("com.belvotia.VPN_RESULT").setPackage("com.belvotia");

    private final DartSide dart = new DartSide();

    @Test
    public void checkPermissionAnUnknownMethodAndAThrowInsideAHandler() {
        dart.call("checkPermission", null);
        dart.call("nosuch", null);
        // A number where a path string is expected makes the handler throw; the expected answer is
        // an INTERNAL_ERROR error rather than a crash.
        dart.call("installApk", singletonMap("path", 3));
        assertEquals(List.of("checkPermission -> {granted=false}", "nosuch -> not implemented"), dart.output.subList(0, 2));
        assertTrue(dart.last(), dart.last().startsWith("installApk -> error INTERNAL_ERROR: "));
    }

    @Test
    public void whileTheServiceIsDownOnlyGuardianStatusCarriesMaxRetries() {
        dart.call("status", null);
        dart.call("guardianStatus", null);
        dart.call("acknowledgeReconnect", null);
        dart.call("preheat", null);
        // With the service down, status is expected to carry every field with default values, and
        // only guardianStatus to add max_retries.
        assertEquals(List.of(
                "status -> {\"running\":false,\"core\":\"ChanglianCore\",\"active_profile\":\"\",\"exit_ip\":\"\",\"uptime_sec\":0,\"error\":null}",
                "guardianStatus -> {\"state\":\"idle\",\"needs_full_reconnect\":false,\"consecutive_failures\":0,\"max_retries\":5}",
                "acknowledgeReconnect -> null", "preheat -> null"), dart.output);
    }

    @Test
    public void requestPermissionAnswersWithTheDialogsOutcomeOrAtOnceWhenHeld() {
        dart.call("requestPermission", null);
        dart.answerDialog(false);
        dart.call("requestPermission", null);
        dart.answerDialog(true);
        // The third call finds the permission held and is expected to answer without a dialog,
        // which the null next activity confirms.
        dart.call("requestPermission", null);
        assertNull(shadowOf(dart.activity).getNextStartedActivityForResult());
        assertEquals(List.of("requestPermission -> {granted=false}", "requestPermission -> {granted=true}",
                "requestPermission -> {granted=true}"), dart.output);
    }

    @Test
    public void installApkOpensThePackageInstallerOnAContentUri() throws Exception {
        File apk = new File(dart.activity.getFilesDir(), "update.apk");
        Map<String, Object> path = singletonMap("path", apk.getPath());
        // Map.of() has no path, so the expected answer is INVALID_ARGUMENT; then a path to a
        // missing file gives FILE_NOT_FOUND, and after the file exists the answer is null and the
        // installer is started.
        dart.call("installApk", Map.of());
        dart.call("installApk", path);
        assertTrue(apk.createNewFile());
        dart.call("installApk", path);
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        // /etc/hostname lies under none of FileProvider's roots, so getUriForFile throws and the
        // expected answer is INSTALL_ERROR.
        dart.call("installApk", singletonMap("path", "/etc/hostname"));

        // The files folder maps to the root "files"; launchFlags 0x10000001 is
        // FLAG_ACTIVITY_NEW_TASK (0x10000000) plus FLAG_GRANT_READ_URI_PERMISSION (0x1).
        assertEquals("content://com.belvotia.fileprovider/files/update.apk#Intent;"
                + "type=application/vnd.android.package-archive;launchFlags=0x10000001;end", intent.toUri(0));
        assertEquals(List.of("installApk -> error INVALID_ARGUMENT: path is required",
                "installApk -> error FILE_NOT_FOUND: APK file not found: " + apk.getPath(), "installApk -> null"),
                dart.output.subList(0, 3));
        assertTrue(dart.last(), dart.last().startsWith("installApk -> error INSTALL_ERROR: "));
    }

    @Test
    public void resultsReachTheListenerUntilCancelAndTheReceiverUntilOnDestroy() {
        // The first broadcast reaches the listener as an event; after cancel the second finds no
        // sink, so exactly one event is expected.
        for (int i = 0; i < 2; i++) {
            dart.activity.sendBroadcast(new Intent(VPN_RESULT).putExtra("result", "ok"));
            shadowOf(Looper.getMainLooper()).idle();
            dart.messenger.cancel(DartSide.EVENTS, null);
        }
        assertEquals(List.of("event {type=vpn_result, result=ok}"), dart.output);
        // After onDestroy no receiver may remain registered for VPN_RESULT.
        dart.controller.pause().stop().destroy();
        assertFalse(shadowOf(dart.activity.getApplication()).hasReceiverForIntent(VPN_RESULT));
    }

    @Test
    public void geoipIsCopiedFromTheAssetsOnceThenPreheated() throws Exception {
        File geoip = new File(dart.activity.getFilesDir(), "core/geoip.dat");
        // DartSide's activity copied the asset when it started, so the bytes must match.
        try (InputStream asset = dart.activity.getAssets().open("flutter_assets/assets/geodata/geoip.dat")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(geoip.toPath()));
        }
        // A second activity is expected to leave this existing empty file alone, so its preheat
        // finds empty geodata and logs a non-fatal failure.
        Files.write(geoip.toPath(), new byte[0]);
        Robolectric.buildActivity(MainActivity.class).setup();
        DartSide.awaitPreheat();

        assertEquals(0, geoip.length());
        // Keeps only preheat messages under the activity's log tag: the first activity's success,
        // then the second activity's failure.
        assertEquals(List.of("Mihomo preheat succeeded", "Mihomo preheat failed (non-fatal): geodata missing or empty: " + geoip),
                ShadowLog.getLogsForTag("ChanglianMainActivity").stream().map(log -> log.msg).filter(msg -> msg.contains("preheat")).toList());
    }

    @Test
    public void anUncaughtExceptionIsAppendedToTheCrashLogThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler replaces the default, so the crash handler hands on to it instead of
        // ending the test JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, th) -> handedOn.add(th));
        // recreate runs onCreate a second time; the test still expects one log entry and one
        // hand-on for each throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        RuntimeException crash = new RuntimeException("boom");
        for (int i = 0; i < 2; i++) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        }
        // The earlier default handler is restored so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler(before);

        String log = Files.readString(new File(activity.getExternalFilesDir(null), "crash_log.txt").toPath());
        // Two throws write two "boom" entries, and splitting on that trace line gives three
        // pieces.
        assertEquals(3, log.split("\njava.lang.RuntimeException: boom\n").length);
        assertEquals(List.of(crash, crash), handedOn);
    }
}
