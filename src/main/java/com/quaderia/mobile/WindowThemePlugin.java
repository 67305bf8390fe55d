/*
 * Applies the web page's theme colour to the native window when the web layer calls set. The
 * colour comes from the call's colour option, or from the app's paper colour resource when the
 * option is absent. An unparseable colour is rejected before anything changes. Otherwise the decor
 * view and the WebView are painted on the main thread and the bar icons are switched, and only
 * then is the call resolved.
 */
package com.quaderia.mobile;

import android.graphics.Color;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge for the window around the page: the web layer calls set when its page theme changes.
 */
@CapacitorPlugin(name = "WindowTheme")
public class WindowThemePlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        String hex = call.getString("color");
        int color;
        try {
            // Without a colour the window takes the app's paper colour.
            color = hex != null ? Color.parseColor(hex) : ContextCompat.getColor(getContext(), R.color.quaderia_paper);
        } catch (IllegalArgumentException e) {
            // Returning here skips the main-thread work, so a rejected colour leaves the window,
            // the WebView and the bars as they were.
            call.reject("Unknown colour: " + hex);
            return;
        }
        // A missing flag counts as false, so the page is taken as light. Comparing with
        // Boolean.TRUE also turns a null into false.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        // Views may only be changed on the UI thread, and the answer is sent from inside this
        // block, so the page hears success only after the paint is done.
        getBridge().executeOnMainThread(() -> {
            Window w = getActivity().getWindow();
            w.getDecorView().setBackgroundColor(color);
            // The WebView is painted as well because its own background would otherwise cover the
            // decor view's colour.
            getBridge().getWebView().setBackgroundColor(color);
            // A dark page gets light bar icons, a light page dark ones.
            WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(w, w.getDecorView());
            bars.setAppearanceLightStatusBars(!dark);
            bars.setAppearanceLightNavigationBars(!dark);
            call.resolve();
        });
    }
}
