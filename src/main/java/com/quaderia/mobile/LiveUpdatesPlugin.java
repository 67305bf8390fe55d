/*
 * Capacitor bridge that lets the web layer show and stop ongoing work and call notifications, post
 * reply notifications, and ask for the notification permission. Work and call notifications go
 * through the LiveService foreground services, handed over in LiveService.next and tracked in
 * LiveService.running, which this plugin and the service share. Reply notifications are posted
 * directly. Taps on notifications and the hang-up button come back as open and hangUp events. load
 * sets up the channels and the hang-up receiver, and handleOnDestroy unregisters that receiver.
 */
package com.quaderia.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Bridge for the live notifications.
 * Events:
 *   open     { botId }  — notification opened the app
 *   hangUp   {}         — hang-up button on the call notification
 */
@CapacitorPlugin(name = "LiveUpdates",
    permissions = @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}))
public class LiveUpdatesPlugin extends Plugin {

    // Fires for the hang-up action broadcast by the call notification and relays it to JavaScript
    // without data.
    private final BroadcastReceiver hangUp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            notifyListeners("hangUp", new JSObject());
        }
    };

    @Override
    public void load() {
        // Channels are created here so they exist before any plugin method posts to them.
        LiveNotifications.channels(getContext());
        // Not exported: only broadcasts from this app, such as the package-targeted hang-up
        // intent, are delivered.
        ContextCompat.registerReceiver(getContext(), hangUp, new IntentFilter(LiveNotifications.ACTION_HANG_UP),
            ContextCompat.RECEIVER_NOT_EXPORTED);
        // Cold start: when a tap launched the activity, the bot id is already in its launch
        // intent.
        opened(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // a notification tapped while the activity is alive arrives here
        opened(intent);
    }

    @Override
    protected void handleOnDestroy() {
        // Pairs with the registration in load; without it the receiver would outlive the plugin.
        getContext().unregisterReceiver(hangUp);
        super.handleOnDestroy();
    }

    private void opened(Intent i) {
        if (i == null || !i.hasExtra(LiveNotifications.EXTRA_BOT)) return;
        JSObject e = new JSObject();
        e.put("botId", i.getStringExtra(LiveNotifications.EXTRA_BOT));
        // one shot: consume it so no later event sees it again
        i.removeExtra(LiveNotifications.EXTRA_BOT);
        // The retain flag makes Capacitor hold the event until a listener is added, which covers a
        // cold start before the page has subscribed.
        notifyListeners("open", e, true);
    }

    @PluginMethod
    public void permission(PluginCall call) {
        // Before API 33 notifications need no runtime permission, so the state is resolved at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED) {
            resolveState(call);
        } else {
            // The string must match the callback method's name, since Capacitor looks it up by
            // name.
            requestPermissionForAlias("notifications", call, "permissionAnswered");
        }
    }

    @PermissionCallback
    private void permissionAnswered(PluginCall call) {
        resolveState(call);
    }

    private void resolveState(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED);
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        // live is true only on API 36+ when the user allows promoted notifications.
        r.put("live", Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA && nm.canPostPromotedNotifications());
        call.resolve(r);
    }

    @PluginMethod
    public void work(PluginCall call) {
        Notification n = LiveNotifications.work(getContext(),
            call.getString("title", "Quaderia"),
            call.getString("text", ""),
            call.getString("chip"),
            call.getString("botId"),
            Boolean.TRUE.equals(call.getBoolean("waiting", false)));
        show(LiveService.Work.class, LiveNotifications.WORK_ID, n);
        call.resolve();
    }

    @PluginMethod
    public void stopWork(PluginCall call) {
        getContext().stopService(new Intent(getContext(), LiveService.Work.class));
        // Cleared now, not at onDestroy, so a work() right after this starts the service again.
        LiveService.running.remove(LiveService.Work.class);
        // Also removes a work notification that was posted directly because its service could not
        // start.
        getContext().getSystemService(NotificationManager.class).cancel(LiveNotifications.WORK_ID);
        call.resolve();
    }

    @PluginMethod
    public void call(PluginCall call) {
        Notification n = LiveNotifications.call(getContext(),
            call.getString("name", "Помощник"),
            call.getString("status", ""));
        try {
            // show rethrows for the call service, so a failed start becomes a rejected call
            // instead of a crash.
            show(LiveService.Call.class, LiveNotifications.CALL_ID, n);
        } catch (RuntimeException e) {
            call.reject("Call not shown: " + e.getMessage(), e);
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void stopCall(PluginCall call) {
        getContext().stopService(new Intent(getContext(), LiveService.Call.class));
        LiveService.running.remove(LiveService.Call.class);
        getContext().getSystemService(NotificationManager.class).cancel(LiveNotifications.CALL_ID);
        call.resolve();
    }

    @PluginMethod
    public void done(PluginCall call) {
        String botId = call.getString("botId");
        // a stable id per bot: a second reply from the same one replaces
        // the previous notification instead of stacking another
        int id = 10 + (botId != null ? (botId.hashCode() & 0xffff) : 0);
        getContext().getSystemService(NotificationManager.class).notify(id,
            LiveNotifications.done(getContext(),
                call.getString("title", "Quaderia"),
                call.getString("text", ""),
                botId, id));
        call.resolve();
    }

    // If the class is already marked running, the notification is only reposted; otherwise it is
    // staged and the service is started.
    private void show(Class<? extends LiveService> cls, int id, Notification n) {
        Context c = getContext();
        if (LiveService.running.contains(cls)) {
            // already in the foreground: just update its notification
            post(id, n);
            return;
        }
        // Must be stored before starting: onStartCommand reads this slot and stops the service if
        // it finds nothing.
        LiveService.next.put(cls, n);
        try {
            // On newer Android this can throw when the app is in the background, which the catch
            // below handles.
            ContextCompat.startForegroundService(c, new Intent(c, cls));
        } catch (RuntimeException e) {
            // the foreground service could not be started; work still
            // shows its notification, a call is not shown without its service and fails to its caller
            if (cls == LiveService.Work.class) post(id, n);
            else throw e;
        }
    }

    // Posting failures are logged and swallowed, so a notification that cannot be shown never
    // fails the JavaScript call.
    private void post(int id, Notification n) {
        try {
            getContext().getSystemService(NotificationManager.class).notify(id, n);
        } catch (RuntimeException e) {
            Log.w("LiveUpdates", "notification not shown", e);
        }
    }
}
