/*
 * Exposes connect, disconnect and getStatus to JavaScript under the plugin name VPN, passing each
 * on to VPNService as an Intent action. connect checks its four parameters, asks for VPN consent
 * when needed, then blocks on a latch shared with the service until the service reports success or
 * failure. Connection failures resolve with success false instead of rejecting, so callers must
 * read that field. getStatus reads the service's static state directly.
 */
package com.teldatra;

import android.content.Intent;
import android.net.VpnService;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    @PluginMethod
    public void connect(PluginCall call) {
        // getInt and getString yield null for absent keys, which the check below catches; the port
        // is not range-checked here.
        String server = call.getString("server");
        Integer port = call.getInt("port");
        String protocol = call.getString("protocol");
        String key = call.getString("key");

        try {
            // Missing parameters and missing consent reject the call, unlike the failures below,
            // which resolve.
            if (server == null || port == null || protocol == null || key == null) {
                call.reject("Не все параметры VPN переданы");
                return;
            }

            // Проверяем разрешение на VPN
            Intent intent = VpnService.prepare(getContext());
            // A non-null intent means the user has not yet granted VPN consent: it shows the
            // consent dialog, and connect is called again once the user has allowed it.
            if (intent != null) {
                getContext().startActivity(intent);
                call.reject("Требуется разрешение на VPN. Перейдите в настройки и разрешите VPN для этого приложения.");
                return;
            }

            // Запускаем VPN сервис
            Intent vpnIntent = new Intent(getContext(), VPNService.class);
            vpnIntent.setAction("CONNECT");
            vpnIntent.putExtra("server", server);
            vpnIntent.putExtra("port", port);
            vpnIntent.putExtra("protocol", protocol);
            vpnIntent.putExtra("key", key);
            // startService only queues the request, so the call waits for the service to report
            // the tunnel and server connection up, or its failure; the server gives up after 10000 ms.
            VPNService.connectError = null;
            VPNService.connectDone = new CountDownLatch(1);
            getContext().startService(vpnIntent);
            // This blocks the calling thread; 15 s is longer than the 10000 ms socket timeout, so
            // a server timeout comes back as connectError rather than as no response.
            if (!VPNService.connectDone.await(15, TimeUnit.SECONDS)) {
                throw new Exception("VPN сервис не ответил");
            }
            if (VPNService.connectError != null) {
                // Rethrown so that service failures take the same resolve path as any other error.
                throw VPNService.connectError;
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "VPN подключен успешно к " + server + ":" + port + " через " + protocol);
            call.resolve(result);

        } catch (Exception e) {
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Ошибка подключения: " + e.getMessage());
            call.resolve(result);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            Intent vpnIntent = new Intent(getContext(), VPNService.class);
            vpnIntent.setAction("DISCONNECT");
            // Resolves as soon as the intent is queued, with success true even if no VPN was
            // running.
            getContext().startService(vpnIntent);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "VPN отключен");
            call.resolve(result);

        } catch (Exception e) {
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Ошибка отключения: " + e.getMessage());
            call.resolve(result);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("connected", VPNService.isConnected());
        result.put("config", VPNService.getCurrentConfig());
        call.resolve(result);
    }
}
