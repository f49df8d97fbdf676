package com.teldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches MainActivity and calls the VPN plugin through the bridge as the web layer does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String call(String method, String options) throws Exception {
        return activity.callPluginMethod("VPN", method, options);
    }

    @Test
    public void bridgeHasVpnPlugin() throws Exception {
        assertFalse(new JSObject(call("getStatus", "{}")).getBoolean("connected"));
        assertEquals("Не все параметры VPN переданы",
                call("connect", "{\"server\":\"127.0.0.1\",\"port\":443,\"protocol\":\"vless\"}"));
    }
}
