/*
 * Builds the app's system notifications on two channels: a quiet, ongoing channel for an assistant
 * at work or a live voice call, and a heads-up channel for finished replies. The builder helper
 * gives every notification the same small icon and hides its timestamp. The open helper gives each
 * one a tap action that brings back the main activity with the bot id attached. The promote helper
 * asks for promotion on API 36+. Channels must exist before anything is posted on API 26+, because
 * every builder there names its channel.
 */
package com.quaderia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * The system notifications for the assistants:
 *
 *   channel "live"  — bot working or its voice call, quiet, ongoing
 *   channel "done"  — bot replied or is waiting, heads-up
 *
 * On API 36+ the ongoing ones also ask to be promoted (Live Updates),
 * optionally with a short status-bar chip.
 */
final class LiveNotifications {

    /**
     * Channel ids are the keys the system keeps user settings under; once created, importance and
     * sound can no longer be changed from code for that id.
     */
    static final String CHANNEL_LIVE = "live";
    static final String CHANNEL_DONE = "done";

    /**
     * These ids serve both as foreground-service notification ids and as the ids the plugin
     * cancels on stop.
     */
    static final int WORK_ID = 1001;
    static final int CALL_ID = 1002;

    static final String ACTION_HANG_UP = "com.quaderia.mobile.HANG_UP";
    static final String EXTRA_BOT = "quaderia.botId";

    private LiveNotifications() {}

    /**
     * Below API 26 channels do not exist, so there is nothing to create; repeating the call with
     * the same ids only updates names and descriptions.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        NotificationChannel live = new NotificationChannel(
            CHANNEL_LIVE, "Работа помощников", NotificationManager.IMPORTANCE_DEFAULT);
        live.setDescription("Что помощники делают прямо сейчас и голосовой разговор");
        // No sound and no vibration keep frequent progress updates silent, while default
        // importance still shows the icon in the status bar.
        live.setSound(null, null);
        live.enableVibration(false);
        nm.createNotificationChannel(live);

        NotificationChannel done = new NotificationChannel(
            CHANNEL_DONE, "Ответы помощников", NotificationManager.IMPORTANCE_HIGH);
        done.setDescription("Помощник закончил или ждёт вашего ответа");
        nm.createNotificationChannel(done);
    }

    /**
     * Request codes keep the PendingIntents apart: intents that differ only in extras count as the
     * same PendingIntent, and FLAG_UPDATE_CURRENT would then overwrite one bot id with another.
     * Work uses 1, the call uses 3, and done uses its notification id.
     */
    static PendingIntent open(Context c, String botId, int requestCode) {
        // bring back the activity that is already running instead of stacking a second one
        Intent i = new Intent(c, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Without a bot id no extra is set, and the plugin's tap handler then emits no open event.
        if (botId != null) i.putExtra(EXTRA_BOT, botId);
        return PendingIntent.getActivity(c, requestCode, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Below API 26 the channel argument is ignored and the legacy constructor is used.
     */
    private static Notification.Builder builder(Context c, String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(c, channel)
            : new Notification.Builder(c);
        return b.setSmallIcon(R.drawable.ic_stat_quaderia).setShowWhen(false);
    }

    private static void promote(Notification.Builder b, String chip) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) return;
        Bundle e = new Bundle();
        // The extra only asks for promotion; whether the system shows a Live Update is its
        // decision, and the plugin reports that ability separately.
        e.putBoolean("android.requestPromotedOngoing", true);
        b.addExtras(e);
        // A null or empty chip leaves the notification promoted but without a status-bar chip.
        if (chip != null && !chip.isEmpty()) b.setShortCriticalText(chip);
    }

    /**
     * With waiting set, each repost may alert again and is filed as a reminder; while working,
     * updates stay silent and show a progress stripe.
     */
    static Notification work(Context c, String title, String body, String chip, String botId, boolean waiting) {
        Notification.Builder b = builder(c, CHANNEL_LIVE)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setOngoing(true)
            .setOnlyAlertOnce(!waiting) // working updates must not re-alert
            .setCategory(waiting ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_PROGRESS)
            .setContentIntent(open(c, botId, 1));
        if (!waiting) b.setProgress(0, 0, true); // indeterminate "working" stripe
        promote(b, chip);
        return b.build();
    }

    static Notification call(Context c, String name, String status) {
        // hang-up goes to the plugin's receiver, not to the service
        Intent hang = new Intent(ACTION_HANG_UP).setPackage(c.getPackageName());
        PendingIntent end = PendingIntent.getBroadcast(c, 2, hang,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = builder(c, CHANNEL_LIVE)
            .setContentTitle(name)
            .setContentText(status)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open(c, null, 3));

        // CallStyle exists from API 31 and takes the hang-up intent itself; older versions get a
        // plain action button instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person person = new Person.Builder().setName(name).setImportant(true).build();
            b.setStyle(Notification.CallStyle.forOngoingCall(person, end));
        } else {
            b.addAction(new Notification.Action.Builder(null, "Завершить", end).build());
        }
        // Short status text such as a timer "03:15" (5 characters) becomes the chip, and anything
        // over 12 characters gets none; an empty status passes this test but promote then skips
        // it.
        promote(b, status.length() <= 12 ? status : null);
        return b.build();
    }

    /**
     * The id is reused as the PendingIntent request code, so each bot's notification keeps its own
     * bot id for the tap.
     */
    static Notification done(Context c, String title, String body, String botId, int id) {
        return builder(c, CHANNEL_DONE)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setShowWhen(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(open(c, botId, id))
            .build();
    }
}
