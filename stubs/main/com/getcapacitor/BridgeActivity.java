// Stand-in for Capacitor's Android runtime, which no registry here serves: only what this app uses.
// There is no WebView here; callPluginMethod is the web layer's call.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host activity: builds the bridge in onCreate from the plugins registered before it.
 */
public class BridgeActivity extends Activity {
    private static final String TAG = "Capacitor";
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Unable to load plugin " + pluginClass.getName() + ": " + e);
            }
        }
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    /**
     * Runs a plugin's method as the web layer calls it, with the call's options as JSON text.
     * Gives what the plugin resolved as JSON text, or the message it rejected with.
     */
    public String callPluginMethod(String pluginName, String methodName, String options) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        PluginCall call = new PluginCall(new JSObject(options));
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
        } else {
            try {
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (!method.isAnnotationPresent(PluginMethod.class)) {
                    throw new NoSuchMethodException(methodName);
                }
                method.invoke(plugin, call);
            } catch (NoSuchMethodException e) {
                call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
            }
        }
        String answer = call.rejected != null ? call.rejected : String.valueOf(call.resolved);
        Log.d(TAG, pluginName + "." + methodName + "(" + options + ") -> " + answer);
        return answer;
    }
}
