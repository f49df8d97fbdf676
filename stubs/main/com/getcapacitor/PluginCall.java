// Stand-in for Capacitor's Android runtime, which no registry here serves: only what this app uses.
package com.getcapacitor;

/**
 * One call from the web layer: its options, and the answer the plugin gives it.
 */
public class PluginCall {
    private final JSObject options;
    JSObject resolved;
    String rejected;

    PluginCall(JSObject options) {
        this.options = options;
    }

    /**
     * Gives null for a missing option.
     */
    public String getString(String name) {
        return options.isNull(name) ? null : options.optString(name);
    }

    /**
     * Gives null for a missing option or one that is not a number.
     */
    public Integer getInt(String name) {
        return options.opt(name) instanceof Number ? ((Number) options.opt(name)).intValue() : null;
    }

    public void resolve(JSObject data) {
        resolved = data;
    }

    public void reject(String message) {
        rejected = message;
    }
}
