/*
 * Registers both plugins before super.onCreate, so the Capacitor bridge built there already
 * includes them.
 */
package com.quaderia.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WindowThemePlugin.class);
        registerPlugin(LiveUpdatesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
