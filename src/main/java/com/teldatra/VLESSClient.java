package com.teldatra;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

public class VLESSClient {
    private static final String TAG = "VLESSClient";
    private String server;
    private int port;
    private String uuid;
    private String path;
    private String host;
    private boolean isConnected = false;
    private Socket socket;

    public VLESSClient(String vlessUrl) {
        parseVLESSUrl(vlessUrl);
    }

    private void parseVLESSUrl(String vlessUrl) {
        try {
            Log.d(TAG, "Parsing VLESS URL");
            
            // Формат: vless://uuid@server:port?params#name
            String[] parts = vlessUrl.split("://");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid VLESS URL format");
            }

            String[] userAndRest = parts[1].split("@");
            if (userAndRest.length != 2) {
                throw new IllegalArgumentException("Invalid VLESS URL format");
            }

            uuid = userAndRest[0];
            String[] serverAndParams = userAndRest[1].split("\\?");
            
            // The query string is required, so a URL with no "?" is rejected even if it carries no
            // parameters.
            if (serverAndParams.length != 2) {
                throw new IllegalArgumentException("Invalid VLESS URL format");
            }

            // A missing port raises ArrayIndexOutOfBoundsException and a non-numeric one
            // NumberFormatException; both reach the catch below.
            String[] serverAndPort = serverAndParams[0].split(":");
            server = serverAndPort[0];
            port = Integer.parseInt(serverAndPort[1]);

            // Парсим параметры
            String[] params = serverAndParams[1].split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                // Pairs without "=" or with a second "=" are skipped, keys other than path and
                // host are ignored, and a repeated key keeps its last value.
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("path".equals(key)) {
                        path = value;
                    } else if ("host".equals(key)) {
                        host = value;
                    }
                }
            }

            Log.d(TAG, "Parsed VLESS config: server=" + server + ", port=" + port + 
                  ", path=" + path + ", host=" + host);

        } catch (Exception e) {
            // Every failure, the format checks above included, is rethrown as
            // IllegalArgumentException with this prefix added to its message.
            Log.e(TAG, "Failed to parse VLESS URL: " + e.getMessage());
            throw new IllegalArgumentException("Failed to parse VLESS URL: " + e.getMessage());
        }
    }

    /**
     * Returns false instead of throwing, and blocks the caller for up to two seconds.
     */
    public boolean connect() {
        try {
            Log.d(TAG, "Connecting to VLESS server: " + server + ":" + port);
            
            // Здесь должна быть реализация VLESS протокола
            
            socket = new Socket();
            // Waits at most 2000 ms; a refusal or timeout is caught below and leaves isConnected
            // unchanged.
            socket.connect(new InetSocketAddress(server, port), 2000);
            
            isConnected = true;
            Log.d(TAG, "VLESS connection established");
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect to VLESS: " + e.getMessage());
            return false;
        }
    }

    /**
     * The flag is cleared before the close, so it reads false even if close throws, and the null
     * check lets repeated calls pass quietly.
     */
    public void disconnect() {
        try {
            Log.d(TAG, "Disconnecting from VLESS server");
            
            isConnected = false;
            
            if (socket != null) {
                socket.close();
                socket = null;
            }
            
            Log.d(TAG, "VLESS disconnected");
            
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting from VLESS: " + e.getMessage());
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }
}
