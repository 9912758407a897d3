/*
 * Robolectric tests that drive MainActivity, TunnelService and the Xray controller service the way
 * Android would. A button is found by its text and clicked. The service intent the app queued is
 * taken from the shadow application and run through a ServiceController. await then polls the
 * shared app object (state, message, busy, vault) until the app's background threads catch up.
 * Results are read back from the vault, shared preferences, posted notifications, toasts and
 * dialogs. granted runs before every test, so VPN prepare reports consent already given and
 * ServerCatalog's static cache starts empty.
 */
package ru.syderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.Predicate;

import libXray.LibXray;

import org.amnezia.awg.backend.Tunnel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The app's own service, against the stand-in in stubs/service: J5, J6, J7, J8, J11, J12, J13. */
public class ServiceTest extends AppTestBase {
    /**
     * Condition polled by await; unlike a BooleanSupplier it may throw, so lambdas can read JSON
     * or reflected fields without wrapping checked exceptions.
     */
    interface Check { boolean ok() throws Exception; }

    /** Waits for work on the app's threads, idling the main looper (real time; the app's clock stands still). */
    static void await(Check check) throws Exception {
        // 600 rounds with a 50 ms sleep give about 30 s of real time plus the time spent idling.
        // The check runs right after each idle, so a condition that is already true returns after
        // one idle pass without sleeping.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (check.ok()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search from view for the first TextView whose text passes the predicate, testing
     * a node before its children; returns null when nothing matches.
     */
    static TextView find(View view, Predicate<String> text) {
        if (view instanceof TextView && text.test(((TextView) view).getText().toString())) return (TextView) view;
        // The loop condition also ends at once for a view that is not a ViewGroup, so leaves need
        // no separate branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Clicks the first view in the window whose text equals text exactly, visible or not. If none
     * matches, find returns null and the call throws NullPointerException.
     */
    static void click(MainActivity activity, String text) {
        find(activity.getWindow().getDecorView(), text::equals).performClick();
    }

    /** The next dialog shown after `previous`. */
    static AlertDialog dialog(AlertDialog previous) throws Exception {
        // Compares by reference with previous: null accepts any dialog that is showing, while the
        // last dialog seen makes it wait for a newer one to be created and shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The selected index in the vault data picks the profile out of the profiles array.
     */
    JSONObject selected() throws Exception {
        JSONObject data = app.vault.load();
        return data.getJSONArray("profiles").getJSONObject(data.getInt("selected"));
    }

    /** «Подключить» on the VPN tab, then TunnelService run as Android would. */
    ServiceController<TunnelService> connect(MainActivity activity) {
        click(activity, "Подключить");
        // getNextStartedService pops the intent MainActivity queued on the click. startCommand(0,
        // 1) delivers it as start id 1, and the stop commands later in these tests use start id 2.
        return Robolectric.buildService(TunnelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Before public void granted() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN earlier
        // Robolectric keeps app statics between tests: drop the process-wide catalog cache of an earlier test.
        Field cached = ServerCatalog.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Test public void chooseCatalogServerAndOpenListFromNotification() throws Exception {
        // A saved snapshot holding only germany makes the catalog check list the other servers as
        // added, which notification 46 reports further down.
        app.getSharedPreferences("catalog-alerts", 0).edit().putString("snapshot", "[{\"id\":\"germany\",\"name\":\"Германия\"}]").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Выбрать сервер");
        AlertDialog list = dialog(null);
        CharSequence[] items = shadowOf(list).getItems();
        // Items keep catalog order: index 0 is germany, and index 3 is the unavailable server,
        // whose label carries the · недоступен suffix.
        assertEquals("🇩🇪 Германия", items[0].toString());
        assertEquals("🇺🇸 США · недоступен", items[3].toString());
        // Picking the unavailable item only shows a toast; the selection stays on germany until
        // item 1 is picked.
        shadowOf(list).clickOnItem(3);
        assertEquals("Сервер сейчас недоступен", ShadowToast.getTextOfLatestToast());
        assertEquals("germany", ServerCatalog.selected(app));
        shadowOf(list).clickOnItem(1);
        assertEquals("netherlands", ServerCatalog.selected(app));
        assertEquals("Нидерланды", ServerCatalog.name(app));

        // The catalog notification's content intent, started as a new MainActivity, must open the
        // server list again; dialog(list) waits for a dialog other than the first one.
        Notification changed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(46);
        assertTrue(changed.extras.getString(Notification.EXTRA_TEXT).startsWith("Добавлены: Нидерланды, Финляндия, США"));
        Intent open = shadowOf(changed.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("Серверы", shadowOf(dialog(list)).getTitle().toString());
    }

    @Test public void deviceTabGetsAccessThenConnects() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Устройство");
        // Refreshing access fetches a managed profile for the selected server; the status text
        // names the server and confirms access.
        click(activity, "Обновить доступ");
        await(() -> find(activity.getWindow().getDecorView(), "Сервер: Германия\nДоступ этого устройства получен"::equals) != null);
        // The fetched access is kept under managed in the selected profile, tagged with the server
        // id and DeviceAccess.ALIAS.
        JSONObject managed = selected().getJSONObject("managed");
        assertEquals("germany", managed.getString("server_id"));
        assertEquals(DeviceAccess.ALIAS, managed.getString("alias"));

        click(activity, "VPN");
        ServiceController<TunnelService> service = connect(activity);
        await(() -> app.state == Tunnel.State.UP);
        // The AmneziaWG peer endpoint must be the one that came with the fetched access.
        assertEquals("service.example:51820", app.backend.getConfig(app.tunnel).getPeers().get(0).getEndpoint());
        service.destroy();
    }

    @Test public void xrayServerRunsWithDirectRules() throws Exception {
        // finland is chosen directly, without a dialog. The IP range and domain written to the ui
        // preferences must show up as the first two routing rules of the running Xray config.
        ServerCatalog.choose(app, new JSONObject().put("id", "finland").put("name", "Финляндия"));
        app.getSharedPreferences("ui", 0).edit().putString("excluded_ips", "203.0.113.0/24")
                .putString("excluded_domains", "example.org").commit();
        ServiceController<TunnelService> service = connect(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A one-slot array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] xray = new Intent[1];
        await(() -> (xray[0] = shadowOf(app).getNextStartedService()) != null);
        // For this server TunnelService starts XrayBackend.ControllerService, which the test then
        // has to create and start itself; state reaches UP only after that.
        assertEquals(XrayBackend.ControllerService.class.getName(), xray[0].getComponent().getClassName());
        Robolectric.buildService(XrayBackend.ControllerService.class, xray[0]).create().startCommand(0, 1);
        await(() -> app.state == Tunnel.State.UP);
        // LibXray.runningConfig gives the JSON Xray was started with: rule 0 holds the IP range,
        // rule 1 the domain with a domain: prefix, and outbound 0 uses vless.
        JSONObject config = new JSONObject(LibXray.runningConfig());
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        assertEquals("203.0.113.0/24", rules.getJSONObject(0).getJSONArray("ip").getString(0));
        assertEquals("domain:example.org", rules.getJSONObject(1).getJSONArray("domain").getString(0));
        assertEquals("vless", config.getJSONArray("outbounds").getJSONObject(0).getString("protocol"));
        service.destroy();
        await(() -> app.state == Tunnel.State.DOWN); // Xray's stop request is sent by then, not into the next test
    }

    /** «Отключить» while Xray is still starting: the started instance is torn down, and no new start gets in first. */
    @Test public void xrayStoppedWhileStartingIsTornDown() throws Exception {
        ServerCatalog.choose(app, new JSONObject().put("id", "finland").put("name", "Финляндия"));
        ServiceController<TunnelService> service = connect(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent[] xray = new Intent[1];
        await(() -> (xray[0] = shadowOf(app).getNextStartedService()) != null);
        // The stop action is delivered as start id 2 before the controller service has run, so the
        // stop lands while Xray is still starting.
        service.withIntent(new Intent(app, TunnelService.class).setAction("stop")).startCommand(0, 2);
        // Running the controller now lets the pending start finish; TunnelService must then queue
        // a second controller intent to stop that instance.
        Robolectric.buildService(XrayBackend.ControllerService.class, xray[0]).create().startCommand(0, 1);
        await(() -> (xray[0] = shadowOf(app).getNextStartedService()) != null); // the teardown's Xray stop
        // The second intent runs as start id 2, so the stop request itself goes through.
        Robolectric.buildService(XrayBackend.ControllerService.class, xray[0]).create().startCommand(0, 2);
        await(() -> "VPN выключен".equals(app.message));
        assertEquals(Tunnel.State.DOWN, app.state);
        assertTrue(app.busy); // until the service ends
        service.destroy();
    }

    /**
     * TunnelService polls every real second but reads SystemClock, which Robolectric's paused looper
     * stops: the test moves that clock by 25 s, the renewal period, instead of changing the app's timers.
     */
    @Test public void leaseRenewsAndRevocationStopsTunnel() throws Exception {
        // The VPN network Android adds once the tunnel is up; the probe goes through it.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A CONNECTED TYPE_VPN network with TRANSPORT_VPN capabilities, so the app can find it as
        // the tunnel's network.
        Network vpn = ShadowNetwork.newInstance(77);
        shadowOf(manager).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(vpn, capabilities);
        ServerCatalog.choose(app, new JSONObject().put("id", "netherlands").put("name", "Нидерланды"));
        ServiceController<TunnelService> service = connect(Robolectric.buildActivity(MainActivity.class).setup().get());
        // This message is only reached once the probe through the VPN network gets an answer.
        await(() -> "Защищено · сервер отвечает".equals(app.message));
        JSONObject managed = selected().getJSONObject("managed"); // access fetched by TunnelService itself
        assertEquals("netherlands", managed.getString("server_id"));

        // leaseDeadline is private in TunnelService, so it is read by reflection from the running
        // instance.
        Field deadline = TunnelService.class.getDeclaredField("leaseDeadline");
        deadline.setAccessible(true);
        long first = deadline.getLong(service.get());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        // One renewal must move the deadline by exactly 25_000 ms: a first value of 100000 must
        // become 125000.
        await(() -> deadline.getLong(service.get()) == first + 25_000);

        // STUBS's grandparent holds stubs/service. Running service.py with revoke and the access
        // id must exit 0 before the clock moves to the next renewal.
        File script = new File(STUBS.getAbsoluteFile().getParentFile().getParentFile(), "stubs/service/service.py");
        assertEquals(0, new ProcessBuilder("python3", script.getPath(), "revoke", managed.getString("id")).start().waitFor());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        // At the next renewal after revocation the tunnel goes DOWN and the revoked-access message
        // is set.
        await(() -> app.state == Tunnel.State.DOWN && "Доступ к VPN отозван".equals(app.message));
    }

    @Test public void speedTestShowsFigures() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Проверить скорость");
        TextView[] result = new TextView[1];
        // The wait ends on a finished figures line (starting with ↓ but without the МБ traffic
        // counters) or on any text starting with Замер. The assertion then shows whichever text
        // was found.
        await(() -> (result[0] = find(activity.getWindow().getDecorView(),
                text -> text.startsWith("↓ ") && !text.contains("МБ") || text.startsWith("Замер"))) != null);
        // Download and upload each need one decimal place with a point or comma; (?s) lets .*
        // match the rest across line ends.
        assertTrue(result[0].getText().toString(), result[0].getText().toString()
                .matches("(?s)↓ \\d+[.,]\\d Мбит/с   ↑ \\d+[.,]\\d Мбит/с\nHTTPS-задержка .*"));
    }

    @Test public void updateCheckNotifiesDownloadsAndInstalls() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Устройство");
        click(activity, "Проверить обновления");
        AlertDialog first = dialog(null);
        // The check stores the manifest under latest in Updates.prefs; the dialog title uses its
        // version_name.
        JSONObject manifest = new JSONObject(Updates.prefs(app).getString("latest", null));
        assertEquals("Версия " + manifest.getString("version_name"), shadowOf(first).getTitle().toString());
        Notification update = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(45);
        assertEquals("updates", update.getChannelId());
        assertEquals("Открыть", update.actions[0].title.toString());

        // The notification's content intent, started as a new MainActivity, brings up a second
        // dialog whose positive button downloads and installs.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(update.contentIntent).getSavedIntent()).setup().get();
        AlertDialog screen = dialog(first);
        assertEquals("Скачать и установить", screen.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        screen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // Installing starts an ACTION_VIEW activity whose data URI has the app's ru.syderix.files
        // authority.
        await(() -> (install[0] = shadowOf(opened).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("ru.syderix.files", install[0].getData().getAuthority());
        // The APK lands in cacheDir/updates named by version_code; for example, 42 gives
        // updates/syderix-42.apk. Its hash must equal both the manifest's and that of the served
        // file.
        File apk = new File(app.getCacheDir(), "updates/syderix-" + manifest.getLong("version_code") + ".apk");
        assertEquals(manifest.getString("sha256"), sha256(apk));
        assertEquals(sha256(new File(STUBS, "service/syderix.apk")), sha256(apk));
    }

    static String sha256(File file) throws Exception {
        // Reads the whole file into memory, then hex-encodes its SHA-256 with Invitation.hex.
        return Invitation.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    @Test public void scheduledWorkerChecksUpdatesAndCatalog() throws Exception {
        // WorkManager waits for a validated network (NetworkType.CONNECTED), as a phone's Wi-Fi is.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager.getNetworkCapabilities(manager.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Setting up MainActivity is what gets the periodic work going. Both the update manifest
        // and the catalog snapshot must be stored before the test goes on.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> Updates.prefs(app).contains("latest") && app.getSharedPreferences("catalog-alerts", 0).contains("snapshot"));
        // The served version must be newer than this build's VERSION_CODE.
        assertTrue(new JSONObject(Updates.prefs(app).getString("latest", null)).getLong("version_code") > BuildConfig.VERSION_CODE);
    }

    /** Rules the jobs rest on: a damaged download, an access that already fits, a version announced once, catalog checks. */
    @Test public void serviceRules() throws Exception {
        // A sha256 of 00 cannot match the file, so download must throw the damaged-file message
        // and leave no APK behind.
        JSONObject manifest = Updates.check(app).put("sha256", "00");
        Exception damaged = assertThrows(Exception.class, () -> Updates.download(app, manifest));
        assertEquals("Файл обновления повреждён", damaged.getMessage());
        assertFalse(new File(app.getCacheDir(), "updates/syderix-" + manifest.getLong("version_code") + ".apk").exists());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // cancelAll clears earlier notifications, so an empty list afterwards shows
        // AppAlerts.update posted nothing for this manifest.
        notifications.cancelAll();
        AppAlerts.update(app, manifest);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A profile whose managed access already matches DeviceAccess.ALIAS, germany and the
        // control api.
        JSONObject fits = new JSONObject().put("name", "Германия").put("config", "[Interface]").put("managed", new JSONObject()
                .put("alias", DeviceAccess.ALIAS).put("server_id", "germany").put("api", ServerSettings.control().getString("api")));
        app.vault.save(new JSONObject().put("profiles", new JSONArray().put(fits)).put("selected", 0));
        // The session is cancelled before use. poll still returning the profile unchanged shows
        // that it needs no request when the access already fits.
        NetworkSession offline = new NetworkSession(1000);
        offline.cancel();
        assertEquals(fits.toString(), DeviceAccess.poll(app, false, ServerSettings.control(), offline).toString());

        // Port 70000 is above 65535, so parse refuses the transport.
        JSONObject bad = new JSONObject("{\"version\":1,\"servers\":[{\"id\":\"x\",\"name\":\"X\",\"country\":\"XX\","
                + "\"available\":true,\"transport\":{\"protocol\":\"awg\",\"port\":70000}}]}");
        assertEquals("Некорректный транспорт", assertThrows(Exception.class, () -> ServerCatalog.parse(bad)).getMessage());
        // With the lowercase country xx the error becomes Некорректный сервер, even though the
        // port is still 70000: the server's own fields are checked before its transport.
        bad.getJSONArray("servers").getJSONObject(0).put("country", "xx");
        assertEquals("Некорректный сервер", assertThrows(Exception.class, () -> ServerCatalog.parse(bad)).getMessage());
    }
}
