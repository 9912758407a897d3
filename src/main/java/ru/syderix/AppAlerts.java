/*
 * Posts two kinds of notification: a newer app version, and changes to the VPN server list. Each
 * one opens MainActivity with a boolean extra named by the action. post reports whether Android
 * actually showed the notification. update and catalog record what was shown in SharedPreferences
 * only after post returns true, so an alert blocked by the user's settings is offered again on a
 * later call.
 */
package ru.syderix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppAlerts {
    /**
     * Also used in builder to tell the two channels apart when choosing the sub-text.
     */
    static final String SERVERS = "server-changes";

    /**
     * Creating a channel that already exists keeps the user's importance setting, so this runs
     * before every post.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("updates", "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel servers = new NotificationChannel(SERVERS, "Изменения серверов", NotificationManager.IMPORTANCE_DEFAULT);
        servers.setDescription("Добавление, удаление и переименование серверов VPN");
        manager.createNotificationChannel(servers);
    }

    static Notification.Builder builder(Context context, String channel, String title, String text, int request,
                                        String action) {
        // Extras do not make two PendingIntents distinct, so each alert passes its own request
        // code (44 or 46). FLAG_UPDATE_CURRENT then refreshes the extra, and CLEAR_TOP with
        // SINGLE_TOP reuses an open MainActivity instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(context, request,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(action, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification).setColor(0xFF48D6BA)
                .setLargeIcon(Icon.createWithResource(context, R.drawable.ic_launcher_foreground))
                .setSubText(channel.equals(SERVERS) ? "Серверы" : "Обновления")
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "Открыть",
                        open).build())
                .setCategory(Notification.CATEGORY_STATUS)
                .setOnlyAlertOnce(true);
    }

    /**
     * Returns false when notifications are off for the app, the channel is set to no importance,
     * or notify throws SecurityException, as it can when the notification permission is missing.
     */
    private static boolean post(Context context, int id, String channel, Notification notification) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()
                || manager.getNotificationChannel(channel).getImportance()
                == NotificationManager.IMPORTANCE_NONE) return false;
        try {
            manager.notify(id, notification);
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Each call must come after the channels exist, because post reads the channel's importance.
     */
    static synchronized void update(Context context, JSONObject manifest) throws Exception {
        channels(context);
        long version = manifest.getLong("version_code");
        // Example: with installed code 39 and manifest version 40, a notified value of 0 lets the
        // alert post and stores 40, so a later call with 40 returns here; a manifest of 39 never
        // alerts.
        if (version <= Updates.current(context)
                || Updates.prefs(context).getLong("notified", 0) >= version) return;
        String notes = manifest.optString("notes");
        String text = "Новая версия готова к загрузке. Нажмите, чтобы открыть обновление."
                + (notes.isBlank() ? "" : "\n\n" + notes);
        // The notification id is 45 while the PendingIntent request code is 44, and "notified"
        // advances only when the post succeeds.
        if (post(context, 45, "updates", builder(context, "updates",
                manifest.getString("version_name") + " · новая версия", text, 44,
                "open_updates").build()))
            Updates.prefs(context).edit().putLong("notified", version).apply();
    }

    static synchronized void catalog(Context context, JSONArray servers) throws Exception {
        channels(context);
        // The first call finds no snapshot, so it only saves the list without alerting.
        SharedPreferences preferences = context.getSharedPreferences("catalog-alerts", Context.MODE_PRIVATE);
        String old = preferences.getString("snapshot", null);
        // The latest list is saved whether or not an alert is shown, so the next diff compares
        // against it.
        SharedPreferences.Editor editor = preferences.edit().putString("snapshot", servers.toString());
        String text = preferences.getString("pending", "");
        if (old != null) {
            String next = CatalogChanges.describe(new JSONArray(old), servers);
            if (!next.isEmpty()) {
                // A new diff replaces any unshown pending text instead of adding to it, so an
                // earlier change that was never shown is dropped.
                text = next;
                editor.putString("pending", text);
            }
        }
        editor.apply();
        // Pending text stays until a post succeeds, so changes seen while notifications were
        // blocked appear on the next call.
        if (!text.isEmpty() && post(context, 46, SERVERS, builder(context, SERVERS,
                "Список серверов обновлён", text + "\n\nНажмите, чтобы выбрать сервер.", 46,
                "open_servers").build()))
            preferences.edit().remove("pending").apply();
    }
}
