/*
 * Provides the home-screen widget, which draws one of three states (on, waiting or off) from
 * ChipApp's connection fields; a tap opens the Toggle activity. onUpdate calls refresh with force,
 * and other callers can pass false. The static shown string holds the last drawn state, so a call
 * without force and with the same state skips the redraw. Toggle asks MainActivity for a consent
 * intent and connects only after the user grants it.
 */
package ru.syderix;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.amnezia.awg.backend.Tunnel;

/** Home-screen widget showing the VPN state; a tap toggles the VPN. */
public final class VpnWidget extends AppWidgetProvider {
    /**
     * Starts empty, which no computed state equals, so the first refresh always draws.
     */
    private static volatile String shown = "";

    /** Redraws every placed widget; without force nothing happens while the shown state holds. */
    static void refresh(Context context, boolean force) {
        ChipApp app = (ChipApp) context.getApplicationContext();
        // Connecting or busy outranks the tunnel state. An UP tunnel that is not healthy still
        // shows as waiting, and any other tunnel state shows off.
        String state = app.connecting || app.busy ? "waiting"
                : app.state == Tunnel.State.UP ? (app.vpnHealthy ? "on" : "waiting") : "off";
        if (!force && state.equals(shown)) return;
        shown = state;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);
        views.setImageViewResource(R.id.widget_icon, state.equals("on") ? R.drawable.widget_on
                : state.equals("waiting") ? R.drawable.widget_waiting : R.drawable.widget_off);
        views.setTextViewText(R.id.widget_status, state.equals("on") ? "VPN включён"
                : state.equals("waiting") ? "Подключение…" : "VPN выключен");
        // Request code 0 and an immutable intent, so every refresh builds an equal PendingIntent
        // for the same activity.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0,
                new Intent(context, Toggle.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Every placed instance of this provider gets the same views.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, VpnWidget.class)), views);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        refresh(context, true);
    }

    /** Translucent step behind a tap: asks for VPN permission when needed, then toggles. */
    public static final class Toggle extends Activity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            Intent consent = MainActivity.toggle(this);
            // With no consent intent the activity closes at once; otherwise the consent screen's
            // answer arrives in onActivityResult.
            if (consent == null) finish(); else startActivityForResult(consent, 1);
        }

        @Override protected void onActivityResult(int request, int result, Intent data) {
            // Only an accepted consent connects, and a refused one just closes the activity.
            if (result == RESULT_OK) MainActivity.connect(this);
            finish();
        }
    }
}
