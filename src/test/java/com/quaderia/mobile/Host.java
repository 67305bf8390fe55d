/*
 * Test harness that runs the app under Robolectric and talks to its bridge the way the page would.
 * The constructor clears LiveService's static state, reports a WebView package for Capacitor to
 * read, sets up MainActivity and drains the loopers. The post method hands a JSON message to the
 * bridge's androidBridge interface and returns a fresh callback id. The Page shadow records every
 * script the bridge evaluates, and messages filters those scripts by that id. The call and listen
 * methods build on post, and every step idles the loopers so that answers have arrived before they
 * are read.
 */
package com.quaderia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test side: the phone around the app, which Robolectric stands in for. It launches MainActivity,
 * calls the plugins the way the web layer does and keeps what the bridge sends back to the page.
 */
public final class Host {

    /** Keeps every script the bridge runs in the page: the answers and the events. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Kept in evaluation order and never cleared, so it holds every answer since launch.
         * Callback ids are unique, which keeps earlier calls' answers out of a later lookup.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before the normal shadow handling runs, so a script is kept
            // even if that handling does nothing with it.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<MainActivity> controller;
    /**
     * Makes callback ids unique within one Host. For example, two set calls get the ids set1 and
     * set2.
     */
    private int calls;

    Host(Intent launch) {
        // A launch is a new process here too: nothing pending, no service running.
        LiveService.next.clear();
        LiveService.running.clear();
        // Capacitor reads the installed WebView's version; Robolectric reports none of its own.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start and resume. The idle that follows lets
        // the bridge finish loading before any call is posted.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
    }

    /** Launched as the launcher does. */
    static Host launch() {
        Context c = RuntimeEnvironment.getApplication();
        return new Host(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
    }

    static void idle() {
        // Plugin methods run on Capacitor's own thread, and answer on the main one.
        for (int i = 0; i < 3; i++) {
            // One pass is not enough, because a looper drained early in the pass can be given new
            // work by one drained later. A message posted from the page goes to the plugin thread,
            // and that thread posts its answer to the main looper. The three passes cover a chain
            // of that length.
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    MainActivity activity() {
        return controller.get();
    }

    WebView webView() {
        return activity().getBridge().getWebView();
    }

    /** Does the system's part for the service that the app started last: creates it and starts it. */
    LiveService startedService() throws ClassNotFoundException {
        // Takes the next started-service intent from the application shadow's queue. If the app
        // started nothing, this is null and the next line throws.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // asSubclass throws ClassCastException if the started component is not a LiveService.
        Class<? extends LiveService> cls = Class.forName(i.getComponent().getClassName()).asSubclass(LiveService.class);
        // The service is created and given one start command, with flags 0 and start id 1, as the
        // system would do after startService.
        return Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
    }

    /** Every message that reached the page for this callback id. */
    List<JSONObject> messages(String callbackId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String answer = "window.Capacitor.fromNative(";
        for (String s : ((Page) Shadow.extract(webView())).scripts) {
            if (!s.startsWith(answer)) continue;
            // Strips the fromNative( prefix and the final character, which is taken to be the
            // closing parenthesis, leaving only the JSON message.
            JSONObject m = new JSONObject(s.substring(answer.length(), s.length() - 1));
            if (m.getString("callbackId").equals(callbackId)) found.add(m);
        }
        return found;
    }

    /** Sends a plugin call as the web layer does; what comes back are the messages for the returned id. */
    String post(String plugin, String method, JSONObject options) throws JSONException {
        String id = method + ++calls;
        // The bridge registered this object on the WebView under the name androidBridge. The
        // WebView shadow hands back that same object.
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        // This is the message shape the page side sends. The options object is passed through
        // unchanged to the plugin method.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        idle();
        return id;
    }

    /** A plugin call with its one answer. */
    JSONObject call(String plugin, String method, String options) throws JSONException {
        List<JSONObject> answers = messages(post(plugin, method, new JSONObject(options)));
        // Fails both when a method never answers and when it answers more than once.
        if (answers.size() != 1) throw new AssertionError(method + " answered " + answers);
        return answers.get(0);
    }

    /** Adds the web layer's listener for an event; it hears the messages for the returned id. */
    String listen(String plugin, String event) throws JSONException {
        // Each later event for this listener reaches the page under the returned id, so messages
        // on that id lists every event heard.
        return post(plugin, "addListener", new JSONObject().put("eventName", event));
    }
}
