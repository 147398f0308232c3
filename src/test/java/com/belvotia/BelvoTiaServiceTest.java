/*
 * Drives the vpn channel end to end through DartSide, which runs BelvoTiaService when connect
 * starts it, and checks answers, events and status JSON. The tests cover an empty config, a good
 * connect on the expected TUN address and route, and disconnect. They also cover the guardian's
 * failure count while the TUN device is closed, and the permission dialog when denied, busy and
 * granted. Each test's DartSide first resets the service's static state.
 */
package com.belvotia;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.Map;

import tun.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class BelvoTiaServiceTest {
    /**
     * A config whose profile, Tokyo, is expected to appear as active_profile in status.
     */
    private static final Map<String, Object> TOKYO = singletonMap("config", "{\"profile\":\"Tokyo\"}");

    private final DartSide dart = new DartSide();

    @Before
    public void holdThePermission() {
        // A null prepare result means no permission dialog is needed, so the VPN permission counts
        // as held.
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void connectRunsTheCoreOnTheTunDeviceOrAnswersItsError() {
        // An empty config is expected to fail without starting the core, answered both as
        // connect's error and as a vpn_result event.
        dart.call("connect", singletonMap("config", ""));
        assertFalse(BelvoTiaService._isRunning);
        dart.call("connect", TOKYO);
        dart.call("status", null);
        dart.call("guardianStatus", null);

        assertEquals("172.19.0.1/30", ShadowVpnServiceBuilder.address);
        assertEquals("0.0.0.0/0", ShadowVpnServiceBuilder.route);
        assertEquals(List.of("connect -> {ok=false, error=empty config}", "event {type=vpn_result, result=empty config}",
                "connect -> {ok=true}", "event {type=vpn_result, result=ok}"), dart.output.subList(0, 4));
        // uptime_sec is matched by a pattern because its value depends on timing.
        assertTrue(dart.output.get(4), dart.output.get(4).matches("status -> \\{\"running\":true,\"core\":\"ChanglianCore\","
                + "\"active_profile\":\"Tokyo\",\"exit_ip\":\"\",\"uptime_sec\":\\d+,\"error\":null}"));
        assertEquals(guardian("connected", false, 0), dart.last());
    }

    @Test
    public void disconnectStopsTheCore() {
        dart.call("connect", TOKYO);
        dart.call("disconnect", null);
        assertEquals("disconnect -> {ok=true}", dart.last());
        assertFalse(BelvoTiaService._isRunning);

        // As if the service still ran: the core's throws reach the activity's error and idle answers.
        BelvoTiaService._isRunning = true;
        dart.call("status", null);
        assertEquals("status -> {\"running\":false,\"error\":\"core not running\"}", dart.last());
        dart.call("guardianStatus", null);
        assertEquals("guardianStatus -> {\"state\":\"idle\",\"needs_full_reconnect\":false,\"consecutive_failures\":0}", dart.last());
    }

    @Test
    public void theGuardianCountsFailuresWhileTheTunDeviceIsClosedUntilAcknowledged() throws Exception {
        dart.call("connect", TOKYO);
        // Closing the builder's device cuts the tunnel; each of the five guardianStatus polls is
        // expected to count one failure.
        ShadowVpnServiceBuilder.device.close();
        for (int i = 0; i < 5; i++) {
            dart.call("guardianStatus", null);
        }
        dart.call("acknowledgeReconnect", null);
        dart.call("guardianStatus", null);

        // Indices 0 and 1 are connect's answer and event and 2 to 6 the five polls, so index 6 is
        // the fifth poll, with 5 failures and a full reconnect needed; after acknowledgeReconnect
        // the next poll shows 1 failure and none needed.
        assertEquals(List.of(guardian("reconnecting", true, 5), "acknowledgeReconnect -> null", guardian("reconnecting", false, 1)),
                dart.output.subList(6, 9));
    }

    @Test
    public void withoutPermissionOneDialogAnswersConnectAndABusyDialogAnswersTheEarlierCall() {
        // A non-null intent from prepare means a permission dialog must be shown.
        ShadowVpnService.setPrepareResult(new Intent());
        dart.call("connect", TOKYO);
        dart.answerDialog(false);
        dart.call("connect", singletonMap("config", "{\"profile\":\"Osaka\"}"));
        // A connect while Osaka's dialog is open is expected to answer the earlier Osaka call with
        // permission_dialog_busy and leave the dialog's outcome to this Tokyo call, so Tokyo
        // becomes the active profile after the grant.
        dart.call("connect", TOKYO);
        dart.answerDialog(true);
        // Only one dialog was started for the two calls, and answerDialog consumed it.
        assertNull(shadowOf(dart.activity).getNextStartedActivityForResult());
        dart.call("status", null);

        assertEquals(List.of("connect -> {ok=false, error=vpn_permission_denied}",
                "connect -> {ok=false, error=permission_dialog_busy}",
                "connect -> {ok=true}", "event {type=vpn_result, result=ok}"), dart.output.subList(0, 4));
        assertTrue(dart.last(), dart.last().contains("\"active_profile\":\"Tokyo\""));
    }

    /**
     * Builds the expected guardianStatus line, in which max_retries is 5.
     */
    private static String guardian(String state, boolean needsFullReconnect, int failures) {
        return String.format("guardianStatus -> {\"state\":\"%s\",\"needs_full_reconnect\":%b,\"consecutive_failures\":%d,\"max_retries\":5}",
                state, needsFullReconnect, failures);
    }
}
