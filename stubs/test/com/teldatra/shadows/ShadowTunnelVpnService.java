// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService that keeps the
// sockets protected from the tunnel, as Robolectric's own shadow only answers true.
package com.teldatra.shadows;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {
    /** Sockets whose traffic goes around the tunnel, in the order they were protected. */
    public static final List<Socket> protectedSockets = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        protectedSockets.add(socket);
        return true;
    }
}
