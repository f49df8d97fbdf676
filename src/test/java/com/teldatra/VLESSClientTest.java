package com.teldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class VLESSClientTest {
    private static String link(int port) {
        // The link has the form id@host:port?query#fragment; only host and port are asserted.
        return "vless://id@127.0.0.1:" + port + "?type=ws&path=/ws&host=example.com#name";
    }

    @Test
    public void connectsToParsedServerAndDisconnects() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            VLESSClient client = new VLESSClient(link(server.getLocalPort()));
            assertEquals("127.0.0.1", client.getServer());
            assertEquals(server.getLocalPort(), client.getPort());

            // connect succeeds before accept because the server's backlog queues the connection.
            assertTrue(client.connect());
            assertTrue(client.isConnected());
            try (Socket accepted = server.accept()) {
                client.disconnect();
                assertFalse(client.isConnected());
                accepted.setSoTimeout(10000);
                // End of stream (-1) shows the client closed its socket.
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }

    @Test
    public void connectFailsWhenNothingListens() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        VLESSClient client = new VLESSClient(link(port));
        assertFalse(client.connect());
        assertFalse(client.isConnected());
    }

    @Test
    public void rejectsMalformedLinks() {
        // Cases in order: no query, two @ signs, no port, and no scheme.
        String[] links = {
            "vless://id@127.0.0.1:443",
            "vless://id@x@127.0.0.1:443?type=ws",
            "vless://id@127.0.0.1?type=ws",
            "id@127.0.0.1:443?type=ws",
        };
        for (String link : links) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new VLESSClient(link));
            assertTrue(link, e.getMessage().startsWith("Failed to parse VLESS URL"));
        }
    }
}
