/*
 * Drives the LiveUpdates plugin end to end through Host, then inspects what landed in the
 * notification manager, which services were started or stopped, and which messages reached the
 * page. JUnit builds a new instance for each test, so every test gets its own launch and a cleared
 * LiveService state. The foreground helper starts a service through a plugin call and performs the
 * system's part. The stops helper builds on foreground to test the matching stop method. The
 * remaining tests cover permission requests, updates in place, hang-up events, per-bot replies and
 * tap delivery.
 */
package com.quaderia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesPluginTest {

    private final Host host = Host.launch();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text null rather than throwing, so a
        // failed assertion shows a readable mismatch.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static String botId(PendingIntent tap) {
        return shadowOf(tap).getSavedIntent().getStringExtra(LiveNotifications.EXTRA_BOT);
    }

    private static List<String> heardBy(Host host, String listener) throws Exception {
        List<String> botIds = new ArrayList<>();
        // optString yields an empty string when an event's data has no botId, so such an event
        // still shows up in the list.
        for (JSONObject m : host.messages(listener)) botIds.add(m.getJSONObject("data").optString("botId"));
        return botIds;
    }

    /** Calls a plugin method, starts its service as the system does, and gives what that service put in the foreground. */
    private Notification foreground(String method, String options, Class<? extends LiveService> service, int id) throws Exception {
        // call asserts exactly one answer. startedService then takes the start request the method
        // made and runs the service.
        host.call("LiveUpdates", method, options);
        LiveService started = host.startedService();
        assertTrue(service.isInstance(started));
        assertEquals(id, shadowOf(started).getLastForegroundNotificationId());
        return shadowOf(started).getLastForegroundNotification();
    }

    @Test
    public void permissionAsksAndAnswersWhatTheUserChose() throws Exception {
        // post is used rather than call because no answer exists yet. The answer only comes once
        // the permission result has been handled.
        String id = host.post("LiveUpdates", "permission", new JSONObject());
        PermissionsRequest asked = shadowOf(host.activity()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertTrue(host.messages(id).isEmpty());

        // The grant is recorded on the application before the result is dispatched, so the granted
        // state is already in place when the plugin handles the result.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        Host.idle();
        JSONObject state = host.messages(id).get(0).getJSONObject("data");
        assertTrue(state.getBoolean("granted"));
        assertFalse(state.getBoolean("live"));
    }

    @Test
    public void workGoesToTheForegroundWithTheWorkNotification() throws Exception {
        Notification n = foreground("work", "{\"title\":\"Ada\",\"text\":\"Reading the notes\",\"botId\":\"ada\"}",
            LiveService.Work.class, LiveNotifications.WORK_ID);
        assertEquals("Ada", text(n, Notification.EXTRA_TITLE));
        assertEquals("Reading the notes", text(n, Notification.EXTRA_TEXT));
        assertEquals("live", n.getChannelId());
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("com.quaderia.mobile:drawable/ic_stat_quaderia", app.getResources().getResourceName(n.getSmallIcon().getResId()));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ada", botId(n.contentIntent));
    }

    @Test
    public void workWhileRunningUpdatesTheNotificationAndWaitingDropsTheProgress() throws Exception {
        host.call("LiveUpdates", "work", "{\"title\":\"Ada\",\"text\":\"Reading the notes\"}");
        // Consumes the first start request, so the next assertion can check that the second work
        // call started no service.
        host.startedService();
        host.call("LiveUpdates", "work", "{\"title\":\"Ada\",\"text\":\"Your turn\",\"waiting\":true}");
        // A second work call while the service runs only replaces the notification under the same
        // id.
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = notifications.getNotification(LiveNotifications.WORK_ID);
        assertEquals("Your turn", text(n, Notification.EXTRA_TEXT));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(Notification.CATEGORY_REMINDER, n.category);
        // The only-alert-once flag is clear and the category is reminder, so the waiting state can
        // alert again.
        assertEquals(0, n.flags & Notification.FLAG_ONLY_ALERT_ONCE);
    }

    /** Starts a service through the plugin, stops it the same way, and checks that it and its notification are gone. */
    private void stops(String start, String stop, Class<? extends LiveService> service, int id) throws Exception {
        // The options carry both title and name, so the same options serve both the work and the
        // call methods.
        foreground(start, "{\"title\":\"Ada\",\"name\":\"Ada\"}", service, id);
        assertTrue(host.call("LiveUpdates", stop, "{}").getBoolean("success"));
        // The stop must name exactly the service class that was started.
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notifications.getNotification(id));
    }

    @Test
    public void stopWorkStopsTheServiceAndRemovesItsNotification() throws Exception {
        stops("work", "stopWork", LiveService.Work.class, LiveNotifications.WORK_ID);
    }

    @Test
    public void callGoesToTheForegroundAndItsHangUpReachesTheWebLayer() throws Exception {
        String hangUp = host.listen("LiveUpdates", "hangUp");
        Notification n = foreground("call", "{\"name\":\"Ada\",\"status\":\"00:42\"}", LiveService.Call.class, LiveNotifications.CALL_ID);
        assertEquals("Ada", text(n, Notification.EXTRA_TITLE));
        assertEquals("00:42", text(n, Notification.EXTRA_TEXT));
        assertTrue(host.messages(hangUp).isEmpty());

        // Fires the hang-up intent stored in the call notification, as a tap on that action would.
        // The idle that follows lets the event reach the page.
        n.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent.class).send();
        Host.idle();
        assertEquals(1, host.messages(hangUp).size());
    }

    @Test
    public void stopCallStopsTheServiceAndRemovesItsNotification() throws Exception {
        stops("call", "stopCall", LiveService.Call.class, LiveNotifications.CALL_ID);
    }

    @Test
    public void doneKeepsOneReplyPerBotEachWithItsOwnTap() throws Exception {
        host.call("LiveUpdates", "done", "{\"title\":\"Ada\",\"text\":\"First\",\"botId\":\"ada\"}");
        host.call("LiveUpdates", "done", "{\"title\":\"Ada\",\"text\":\"Second\",\"botId\":\"ada\"}");
        host.call("LiveUpdates", "done", "{\"title\":\"Bob\",\"text\":\"Hello\",\"botId\":\"bob\"}");
        // Two notifications, not three, because Ada's second reply replaced the first.
        assertEquals(2, notifications.size());
        // The id is 10 plus the low 16 bits of the bot id's hash, which always falls between 10
        // and 65545. The same bot always gets the same id, which is why a later reply replaces an
        // earlier one.
        Notification ada = notifications.getNotification(10 + ("ada".hashCode() & 0xffff));
        Notification bob = notifications.getNotification(10 + ("bob".hashCode() & 0xffff));
        assertEquals("Second", text(ada, Notification.EXTRA_TEXT));
        assertEquals("done", ada.getChannelId());
        assertEquals("ada", botId(ada.contentIntent));
        assertEquals("bob", botId(bob.contentIntent));
    }

    @Test
    public void aTapDeliversOpenOnceOnLaunchAndWhileRunning() throws Exception {
        // Tears down the first launch, so the new Host acts as a cold start opened by a tap on
        // Ada's notification.
        host.controller.pause().stop().destroy();
        Host cold = new Host(shadowOf(LiveNotifications.open(app, "ada", 10)).getSavedIntent());
        String open = cold.listen("LiveUpdates", "open");
        // The open from the launch reaches a listener added only after launch, and it arrives
        // exactly once.
        assertEquals(List.of("ada"), heardBy(cold, open));

        cold.call("LiveUpdates", "done", "{\"botId\":\"bob\"}");
        PendingIntent tap = notifications.getNotification(10 + ("bob".hashCode() & 0xffff)).contentIntent;
        // Delivers Bob's tap to the running activity. The list grows by Bob alone, so Ada's launch
        // open is not sent again.
        cold.controller.newIntent(shadowOf(tap).getSavedIntent());
        Host.idle();
        assertEquals(List.of("ada", "bob"), heardBy(cold, open));
    }

    @Test
    public void aServiceStartedWithNothingPendingStopsItself() {
        // Started directly with no intent and nothing queued, because the Host constructor cleared
        // LiveService.next.
        LiveService service = Robolectric.buildService(LiveService.Work.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
