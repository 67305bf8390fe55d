/*
 * Launches the app through Host, then prints the bridge's plugin names in sorted order and each
 * notification channel's id and name. It asserts nothing, so it passes whenever the launch
 * succeeds.
 */
package com.quaderia.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start, with Robolectric as the phone: launches MainActivity as the launcher does, lets the
 * bridge load, and prints the plugins that the bridge holds and the notification channels.
 * The README's start command runs it; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        // Reads the bridge's private plugins map by reflection. If the field is not there, this
        // throws NoSuchFieldException.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        // A TreeSet sorts the plugin names, so the printed line is the same on every run.
        System.out.println("plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(host.activity().getBridge())).keySet()));
        for (NotificationChannel c : host.activity().getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel: " + c.getId() + " (" + c.getName() + ")");
        }
    }
}
