/*
 * Runs the VPN tunnel: onStartCommand dispatches CONNECT and DISCONNECT intents, connectVPN builds
 * an interface that routes all IPv4 traffic, and a worker thread opens a protected socket to the
 * server for vless and then reads packets from the tunnel. The static connectDone latch and
 * connectError tell VPNPlugin when connect has finished and whether it failed. Static isConnected
 * and currentConfig hold what getStatus reports, while the interface, thread and socket belong to
 * the instance and are released together by disconnectVPN. Commands arrive on the main thread;
 * only connectVLESS and the packet loop run on the worker.
 */
package com.teldatra;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class VPNService extends VpnService {
    private static final String TAG = "VPNService";
    /**
     * Atomic because it is written on the main and worker threads and read from the plugin's
     * thread.
     */
    private static final AtomicBoolean isConnected = new AtomicBoolean(false);
    private static String currentConfig = null;
    /**
     * Counted down once the tunnel and, for vless, the server connection are up, or on a failure,
     * which connectError then holds. VPNPlugin.connect sets both anew and waits on the latch.
     */
    static CountDownLatch connectDone = new CountDownLatch(1);
    /**
     * Always written before the countDown that releases the plugin, so the plugin reads it only
     * after it is set.
     */
    static Exception connectError;
    
    private ParcelFileDescriptor vpnInterface;
    private Thread vpnThread;
    /**
     * Loop condition for the worker thread, cleared by disconnectVPN to stop it.
     */
    private boolean isRunning = false;
    
    // VLESS параметры
    private String serverAddress;
    private int serverPort;
    private String protocol;
    private String vpnKey;
    private Socket vlessSocket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("CONNECT".equals(action)) {
                serverAddress = intent.getStringExtra("server");
                // 443 is used when the intent carries no port extra.
                serverPort = intent.getIntExtra("port", 443);
                protocol = intent.getStringExtra("protocol");
                vpnKey = intent.getStringExtra("key");
                
                connectVPN();
            } else if ("DISCONNECT".equals(action)) {
                disconnectVPN();
            }
        }
        // After the system kills a sticky service it may restart it with a null intent, which the
        // check above ignores, leaving the tunnel down.
        return START_STICKY;
    }

    private void connectVPN() {
        try {
            Log.d(TAG, "Connecting to " + serverAddress + ":" + serverPort + " via " + protocol);
            // A new connect replaces the running one, whose interface and thread are released first.
            if (vpnInterface != null) {
                disconnectVPN();
            }
            
            Builder builder = new Builder();
            builder.setSession("VPN Client v1.1.0")
                   .addAddress("10.0.0.2", 32)
                   .addDnsServer("8.8.8.8")
                   .addDnsServer("1.1.1.1")
                   .addRoute("0.0.0.0", 0)
                   .setMtu(1500);

            // establish returns null when VPN consent is missing or revoked, which the check below
            // turns into the failure path.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                throw new IllegalStateException("VPN is not prepared");
            }
            
            // State is marked connected before any server connection is tried; if connectVLESS
            // fails, disconnectVPN clears it again.
            isRunning = true;
            isConnected.set(true);
            currentConfig = protocol + "://" + serverAddress + ":" + serverPort;

            Log.d(TAG, "VPN interface established successfully");
            
            // Запускаем поток для обработки трафика
            startVPNThread();
            
        } catch (Exception e) {
            Log.e(TAG, "Error establishing VPN interface: " + e.getMessage());
            isConnected.set(false);
            // Stored before the countDown so the waiting plugin sees the error as soon as await
            // returns.
            connectError = e;
            connectDone.countDown();
        }
    }

    private void startVPNThread() {
        vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
                    
                    Log.d(TAG, "VPN thread started for " + protocol + " connection");
                    
                    // Здесь должна быть реализация VLESS или другого протокола
                    if ("vless".equals(protocol)) {
                        connectVLESS();
                    }
                    // Runs even when connectVLESS failed, by which time connectError is already
                    // set.
                    connectDone.countDown();
                    
                    // Основной цикл для обработки пакетов
                    byte[] buffer = new byte[32767];
                    while (isRunning) {
                        int length = in.read(buffer);
                        if (length > 0) {
                            // Здесь должна быть обработка пакета через VLESS
                            Log.d(TAG, "Received packet of length: " + length);
                        }
                        
                        // An interrupt from disconnectVPN during this sleep throws
                        // InterruptedException and ends the thread through the catch.
                        Thread.sleep(10);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error in VPN thread: " + e.getMessage());
                }
            }
        });
        vpnThread.start();
    }

    private void connectVLESS() {
        try {
            Log.d(TAG, "Connecting to VLESS server: " + serverAddress + ":" + serverPort);
            
            // Здесь должна быть реализация VLESS протокола
            
            vlessSocket = new Socket();
            // Kept out of the tunnel, which routes all traffic, so that it reaches the server.
            protect(vlessSocket);
            // 10000 ms stays below the 15 s the plugin waits.
            vlessSocket.connect(new InetSocketAddress(serverAddress, serverPort), 10000);
            
            Log.d(TAG, "VLESS connection established");
            
        } catch (Exception e) {
            Log.e(TAG, "Error connecting to VLESS: " + e.getMessage());
            // Without the server the tunnel forwards nothing, so it is torn down.
            disconnectVPN();
            connectError = e;
        }
    }

    /**
     * Flags go first so the loop stops, then the thread, socket and interface are released; the
     * null checks make a second call harmless.
     */
    private void disconnectVPN() {
        try {
            Log.d(TAG, "Disconnecting VPN");
            
            isRunning = false;
            isConnected.set(false);
            currentConfig = null;
            
            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }
            
            if (vlessSocket != null) {
                vlessSocket.close();
                vlessSocket = null;
            }
            
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
            }
            
            Log.d(TAG, "VPN disconnected successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting VPN: " + e.getMessage());
        }
    }

    /**
     * Static so the plugin can read it without binding to the service.
     */
    public static boolean isConnected() {
        return isConnected.get();
    }

    public static String getCurrentConfig() {
        return currentConfig;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the tunnel when the system destroys the service.
        disconnectVPN();
    }
}
