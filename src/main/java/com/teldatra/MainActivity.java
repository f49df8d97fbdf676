/*
 * Hosts the Capacitor web bridge and registers the VPN plugin before super.onCreate builds the
 * bridge, so JavaScript can call it.
 */
package com.teldatra;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Регистрируем VPN плагин
        registerPlugin(VPNPlugin.class);
        
        super.onCreate(savedInstanceState);
    }
}
