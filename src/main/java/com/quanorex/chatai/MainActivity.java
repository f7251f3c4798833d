/*
 * Launches the Capacitor web bridge activity with WorkspaceFsPlugin registered.
 */
package com.quanorex.chatai;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.quanorex.chatai.workspacefs.WorkspaceFsPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which creates the bridge and loads the registered
        // plugins.
        registerPlugin(WorkspaceFsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
