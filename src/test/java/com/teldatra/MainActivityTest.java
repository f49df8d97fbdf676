/*
 * Drives the VPN plugin of MainActivity through the bridge's callPluginMethod, passing JSON
 * options and checking the JSON or the rejection text that comes back. A connect call runs on a
 * thread of its own and blocks until the test builds a VPNService from the intent the plugin
 * started. The service then opens its connection to a loopback ServerSocket, which the test
 * accepts. Consent depends on ShadowVpnService.setPrepareResult, and tearDown destroys the service
 * controller left in the shared field.
 */
package com.teldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;

import com.getcapacitor.JSObject;
import com.teldatra.shadows.ShadowTunnelVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Launches MainActivity and calls the VPN plugin through the bridge as the web layer does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Set only by connect, so it stays null in tests that never start the service and tearDown
     * then skips destroy.
     */
    private ServiceController<VPNService> service;

    @Before
    public void setUp() {
        // Sends the bridge's Log.d line for each call and its answer to standard output.
        ShadowLog.stream = System.out;
        // setup() runs onCreate, which builds the bridge's plugin map before any call is made.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private String call(String method, String options) throws Exception {
        // Returns the resolved JSON text, or the bare rejection message, so callers parse JSON
        // only when they expect a resolve.
        return activity.callPluginMethod("VPN", method, options);
    }

    private String connectOptions(int port) {
        // Carries all four parameters; bridgeHasVpnPlugin leaves out key to get the
        // missing-parameters rejection.
        return "{\"server\":\"127.0.0.1\",\"port\":" + port + ",\"protocol\":\"vless\",\"key\":\"k\"}";
    }

    /**
     * Calls connect with consent granted on a thread of its own, as the bridge runs plugin calls off
     * the main thread, and delivers the intent it starts to the service. The call waits for the service.
     */
    private Future<String> connect(int port) throws Exception {
        // A null prepare result makes VpnService.prepare return null, which counts as consent
        // already granted; connectWithoutConsentIsRejected relies on the default, non-null result.
        ShadowVpnService.setPrepareResult(null);
        FutureTask<String> answer = new FutureTask<>(() -> call("connect", connectOptions(port)));
        new Thread(answer).start();
        Intent started;
        // Polls every 10 ms until the plugin, on the other thread, starts the service; this loop
        // has no time limit of its own.
        while ((started = shadowOf(activity).getNextStartedService()) == null) {
            Thread.sleep(10);
        }
        assertEquals("CONNECT", started.getAction());
        assertEquals("127.0.0.1", started.getStringExtra("server"));
        assertEquals(port, started.getIntExtra("port", 0));
        assertEquals("vless", started.getStringExtra("protocol"));
        assertEquals("k", started.getStringExtra("key"));
        // Delivering the started intent with startId 1 is what lets the blocked connect call go on
        // and return.
        service = Robolectric.buildService(VPNService.class, started).create().startCommand(0, 1);
        return answer;
    }

    @Test
    public void bridgeHasVpnPlugin() throws Exception {
        // With no service started, getStatus reports connected false.
        assertFalse(new JSObject(call("getStatus", "{}")).getBoolean("connected"));
        assertEquals("Не все параметры VPN переданы",
                call("connect", "{\"server\":\"127.0.0.1\",\"port\":443,\"protocol\":\"vless\"}"));
    }

    @Test
    public void connectStartsServiceThatOpensVlessSocket() throws Exception {
        // Port 0 picks a free port, backlog 1 admits the single expected connection, and the
        // timeout makes accept throw rather than hang.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            int port = server.getLocalPort();
            Future<String> answer = connect(port);
            try (Socket accepted = server.accept()) {
                // The answer is read after accept, bounded at 15 seconds.
                JSObject result = new JSObject(answer.get(15, TimeUnit.SECONDS));
                assertTrue(result.getBoolean("success"));
                assertEquals("VPN подключен успешно к 127.0.0.1:" + port + " через vless", result.getString("message"));

                JSObject status = new JSObject(call("getStatus", "{}"));
                assertTrue(status.getBoolean("connected"));
                assertEquals("vless://127.0.0.1:" + port, status.getString("config"));
                // The socket to the server goes around the tunnel, which routes all traffic.
                assertTrue(ShadowTunnelVpnService.protectedSockets.stream()
                        .anyMatch(socket -> socket.getLocalPort() == accepted.getPort()));
            }
        }
    }

    @Test
    public void connectReportsFailureWhenServerRefuses() throws Exception {
        int port;
        // Opening and closing a server frees a port that nothing listens on, so the service's
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // A refused connection still resolves, with success false, rather than rejecting.
        JSObject result = new JSObject(connect(port).get(15, TimeUnit.SECONDS));
        assertFalse(result.getBoolean("success"));
        assertTrue(result.getString("message").startsWith("Ошибка подключения: "));
    }

    @Test
    public void connectWithoutConsentIsRejected() throws Exception {
        assertEquals("Требуется разрешение на VPN. Перейдите в настройки и разрешите VPN для этого приложения.",
                call("connect", connectOptions(443)));
        // Without consent no service intent goes out; instead the activity starts the consent
        // intent that prepare returns.
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(VpnService.prepare(activity).filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void disconnectStopsServiceAndClosesVlessSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Future<String> answer = connect(server.getLocalPort());
            try (Socket accepted = server.accept()) {
                answer.get(15, TimeUnit.SECONDS);
                // Disconnect resolves at once, but the stop intent it starts still has to reach
                // the same service, here with startId 2.
                JSObject result = new JSObject(call("disconnect", "{}"));
                assertTrue(result.getBoolean("success"));
                assertEquals("VPN отключен", result.getString("message"));

                service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
                JSObject status = new JSObject(call("getStatus", "{}"));
                assertFalse(status.getBoolean("connected"));
                assertFalse(status.has("config"));
                accepted.setSoTimeout(10000);
                // A read of -1 means the service closed its end of the connection.
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }
}
