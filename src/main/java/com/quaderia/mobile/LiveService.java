package com.quaderia.mobile;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service for "the assistant is working" (dataSync) and
 * "the call is live" (microphone, API 30+). Each kind has its own
 * service class and notification id. The Notification is not carried
 * in the Intent but in a static map slot per class; onStartCommand
 * picks up what was put there.
 */
public class LiveService extends Service {

    /** Pending content per service class. */
    static final Map<Class<?>, Notification> next = new ConcurrentHashMap<>();
    /** Which ones are running - do not start another startForegroundService over a live one. */
    static final Set<Class<?>> running = ConcurrentHashMap.newKeySet();

    /**
     * Base defaults: the work id with no foreground type; the subclasses override both.
     */
    int id() {
        return LiveNotifications.WORK_ID;
    }

    int type() {
        return 0;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // The key is the runtime subclass, so Work and Call never read each other's slot.
        Notification n = next.get(getClass());
        if (n == null) {
            // Started with nothing pending, the service stops before calling startForeground.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The typed startForeground exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(id(), n, type());
        else startForeground(id(), n);
        // Marked only after entering the foreground; from then on the plugin posts updates
        // directly.
        running.add(getClass());
        // Not restarted after being killed: the static map would be empty in a new process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing this makes the next show() start the service again.
        running.remove(getClass());
        super.onDestroy();
    }

    public static class Work extends LiveService {

        @Override
        int id() {
            return LiveNotifications.WORK_ID;
        }

        @Override
        int type() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
        }
    }

    public static class Call extends LiveService {

        @Override
        int id() {
            return LiveNotifications.CALL_ID;
        }

        @Override
        int type() {
            // The microphone type exists from API 30; before that the service runs untyped.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        }
    }
}
