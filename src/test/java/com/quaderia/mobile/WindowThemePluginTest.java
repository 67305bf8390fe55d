/*
 * Calls WindowTheme.set through Host and then reads the decor view's colour, the WebView's colour
 * and the bar icon appearance. It covers a dark colour, the fallback when no options are given,
 * and the rejection of an unparseable colour.
 */
package com.quaderia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowThemePluginTest {

    private final Host host = Host.launch();

    private int background() {
        // The cast assumes setBackgroundColor left a ColorDrawable as the decor view's background.
        return ((ColorDrawable) host.activity().getWindow().getDecorView().getBackground()).getColor();
    }

    private WindowInsetsControllerCompat bars() {
        Window w = host.activity().getWindow();
        return WindowCompat.getInsetsController(w, w.getDecorView());
    }

    @Test
    public void darkPagePaintsTheWindowAndLightensTheBarIcons() throws Exception {
        assertTrue(host.call("WindowTheme", "set", "{\"color\":\"#1e1e1e\",\"dark\":true}").getBoolean("success"));
        assertEquals(Color.parseColor("#1e1e1e"), background());
        assertEquals(Color.parseColor("#1e1e1e"), shadowOf(host.webView()).getBackgroundColor());
        assertFalse(bars().isAppearanceLightStatusBars());
        assertFalse(bars().isAppearanceLightNavigationBars());
    }

    @Test
    public void withoutOptionsTheWindowTakesThePaperColourAndDarkIcons() throws Exception {
        // Painting the window dark first makes the fallback to the paper colour show up as a real
        // change.
        host.call("WindowTheme", "set", "{\"color\":\"#1e1e1e\",\"dark\":true}");
        assertTrue(host.call("WindowTheme", "set", "{}").getBoolean("success"));
        // The expected value of the paper colour resource, as opaque ARGB.
        assertEquals(0xFFF7F1E3, background());
        assertTrue(bars().isAppearanceLightStatusBars());
        assertTrue(bars().isAppearanceLightNavigationBars());
    }

    @Test
    public void aColourThatDoesNotParseIsRejectedAndChangesNothing() throws Exception {
        // No dark flag is given, so this call leaves the bar icons set to their light appearance.
        host.call("WindowTheme", "set", "{\"color\":\"#1e1e1e\"}");
        JSONObject answer = host.call("WindowTheme", "set", "{\"color\":\"paper\",\"dark\":true}");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("paper"));
        assertEquals(Color.parseColor("#1e1e1e"), background());
        // The icons still show the state from the first call, so the rejected dark flag had no
        // effect.
        assertTrue(bars().isAppearanceLightStatusBars());
    }
}
