// Stand-in for Capacitor's Android runtime, which no registry here serves: only what this app uses.
package com.getcapacitor;

import android.content.Context;

/**
 * Base of a plugin; the bridge hands it the host activity as its context.
 */
public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
