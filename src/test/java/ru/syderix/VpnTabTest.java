/*
 * Robolectric tests for the VPN tab, the home-screen widget and Bypass parsing. They click views
 * by visible text and answer the document picker and the VPN consent screen through shadow
 * activity results. They run TunnelService through a ServiceController and read back the vault,
 * the backend config, notifications and toasts. open sets activity, which click and texts read, so
 * each UI test calls open before clicking. await advances the main looper's clock in 100 ms steps,
 * with short real sleeps in between, and fails after 20 real seconds.
 */
package ru.syderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.DeflaterOutputStream;

import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN tab (J2, J3, J4, J9, J10), the widget (J14) and Bypass's rules. */
public class VpnTabTest extends AppTestBase {
    private MainActivity activity;

    @Test public void importedFilesBecomeSelectedAndProfilesSwitch() throws Exception {
        // Each conf call makes fresh key pairs, so home and work are different configs.
        String home = conf(), work = conf();
        // The .vpn payload is a 4-byte big-endian length of the JSON, then the zlib-deflated JSON
        // whose awg container holds the config as a string. Only the last length byte is set,
        // which covers JSON shorter than 256 bytes.
        byte[] json = new JSONObject().put("containers", new JSONArray().put(new JSONObject().put("awg",
                new JSONObject().put("last_config", new JSONObject().put("config", work).toString())))).toString().getBytes();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        packed.write(new byte[]{0, 0, 0, (byte) json.length});
        // Closing the DeflaterOutputStream finishes the zlib stream into packed before it is
        // encoded.
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(packed)) { zlib.write(json); }
        open();
        importFile("home.conf", home);
        importFile("work.vpn", "vpn://" + Base64.getUrlEncoder().encodeToString(packed.toByteArray()));
        JSONObject data = app.vault.load();
        // Each import appends its profile and selects it after the one already at index 0, so
        // work, the second import, ends up at index 2.
        assertEquals(2, data.getInt("selected"));
        assertEquals(work, data.getJSONArray("profiles").getJSONObject(2).getString("config"));
        click("Выбрать профиль");
        // Item 1 in the profile list is home, so picking it switches the selection back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> texts().contains("Профиль: home"));
        assertEquals(home, app.vault.load().getJSONArray("profiles").getJSONObject(1).getString("config"));
    }

    @Test public void connectsWithExcludedAppsAndDisconnectsFromNotification() throws Exception {
        // Registers a launcher activity for an extra package, so the excluded-apps dialog has an
        // entry to pick.
        ComponentName bank = new ComponentName("org.example.bank", "org.example.bank.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(bank);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(bank, launcher);
        open();
        importFile("home.conf", conf());
        click("Приложения вне VPN");
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        // Checks item 0, then confirms with the positive button.
        shadowOf(apps).clickOnItem(0);
        apps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click("Подключить");
        ServiceController<TunnelService> service = grantAndStart(activity);
        // Zero traffic counters together with the Отключить button mean the tunnel is up and the
        // tab has refreshed.
        await(() -> texts().contains("↓ 0.00 МБ    ↑ 0.00 МБ") && texts().contains("Отключить"));
        // The checked package must reach the tunnel config's excluded applications.
        assertEquals(List.of("org.example.bank"),
                List.copyOf(app.backend.getConfig(app.tunnel).getInterface().getExcludedApplications()));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The status line shows the ongoing notification's text.
        await(() -> texts().contains(shadowOf(notifications).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        Notification shown = shadowOf(notifications).getNotification(7);
        // FLAG_ONGOING_EVENT marks the notification as ongoing while the VPN runs.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Отключить", shown.actions[0].title.toString());
        // The Отключить action's saved intent is handed to the service as the stop request.
        stop(service, shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        await(() -> texts().contains("VPN выключен") && texts().contains("Подключить"));
    }

    @Test public void savesDirectSitesAndIpsForXray() throws Exception {
        open();
        click("Прямые сайты и IP");
        // Idling lets the dialog be built and shown before its fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // EditTexts in tree order: the first takes IPs, the second takes domains.
        List<EditText> fields = new ArrayList<>();
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof EditText) fields.add((EditText) view);
        // /8 lies outside the allowed /16 to /32 range, so saving is refused with a toast.
        fields.get(0).setText("10.1.0.0/16, 10.2.3.4/8");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Допустима маска от /16 до /32", ShadowToast.getTextOfLatestToast());
        fields.get(0).setText("10.1.0.0/16, 192.168.1.5");
        // A bare IP gains /32; *.Example.com is stored as example.com.
        fields.get(1).setText("*.Example.com, example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сохранено"));
        // Bypass.apply on a minimal config puts the IP rule and the domain rule ahead of the
        // existing proxy rule and sets domainStrategy to IPIfNonMatch.
        JSONObject routing = new JSONObject(Bypass.apply("{\"inbounds\":[{}],\"outbounds\":[{\"tag\":\"proxy\"}],"
                + "\"routing\":{\"rules\":[{\"outboundTag\":\"proxy\"}]}}", Bypass.saved(app))).getJSONObject("routing");
        assertEquals("IPIfNonMatch", routing.getString("domainStrategy"));
        JSONArray rules = routing.getJSONArray("rules");
        // org.json escapes / as \/ in toString, hence the escaped slashes.
        assertEquals("[\"10.1.0.0\\/16\",\"192.168.1.5\\/32\"]", rules.getJSONObject(0).getJSONArray("ip").toString());
        assertEquals("[\"domain:example.com\",\"domain:example.org\"]", rules.getJSONObject(1).getJSONArray("domain").toString());
        assertEquals("proxy", rules.getJSONObject(2).getString("outboundTag"));
    }

    @Test public void widgetShowsStateAndTapToggles() throws Exception {
        // Profile 0 is named Сервис with no config; home at index 1 is selected. Load and save
        // happen while holding the vault's monitor.
        synchronized (app.vault) {
            app.vault.save(app.vault.load().put("selected", 1).put("profiles", new JSONArray()
                    .put(new JSONObject().put("name", "Сервис")).put(new JSONObject().put("name", "home").put("config", conf()))));
        }
        // The tunnel's own network, so the health probe reaches probe.example through it.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(99), null);
        shadowOf(manager).setNetworkCapabilities(ShadowNetwork.newInstance(99), vpn);
        // createWidget inflates vpn_widget through VpnWidget; getViewFor returns that view to read
        // and click.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(VpnWidget.class, R.layout.vpn_widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        TextView status = widget.findViewById(R.id.widget_status);
        assertEquals("VPN выключен", status.getText().toString());
        widget.performClick();
        // A tap starts VpnWidget.Toggle, which then asks for VPN consent and starts TunnelService
        // in grantAndStart.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnWidget.Toggle.class.getName(), tap.getComponent().getClassName());
        ServiceController<TunnelService> service = grantAndStart(Robolectric.buildActivity(VpnWidget.Toggle.class, tap).setup().get());
        await(() -> "VPN включён".equals(status.getText().toString()));
        // Launching Toggle again with the same intent while the tunnel is up queues the stop
        // intent that stop then delivers.
        Robolectric.buildActivity(VpnWidget.Toggle.class, tap).setup();
        stop(service, shadowOf(app).getNextStartedService());
        await(() -> "VPN выключен".equals(status.getText().toString()));
    }

    @Test public void bypassParsesListsAndRefusesBadEntries() throws Exception {
        // ;, space and newline all separate entries; a duplicate range is kept once; case and a
        // trailing dot are dropped from domains; a bare IP gains /32.
        Bypass.Rules rules = Bypass.parse(" 10.1.0.0/16;192.168.1.5\n10.1.0.0/16 ", "*.Example.com. example.org;EXAMPLE.ORG");
        assertEquals(List.of("10.1.0.0/16", "192.168.1.5/32"), rules.ips);
        assertEquals(List.of("example.com", "example.org"), rules.domains);
        refuses("1.2.3", "", "Некорректный IP: 1.2.3");
        refuses("10.0.0.0/8", "", "Допустима маска от /16 до /32");
        refuses("10.1.2.3/16", "", "Укажите адрес сети, например 1.2.3.0/24");
        refuses("127.0.0.1", "", "Этот адрес нельзя исключать");
        refuses("", "пример.рф", "Некорректный сайт: пример.рф");
        refuses("", IntStream.range(0, 33).mapToObj(i -> "s" + i + ".ru").collect(Collectors.joining(" ")), "Не больше 32 значений в одном списке");
        refuses("", "x".repeat(8001), "Слишком большой список исключений");
    }

    /**
     * Passes only when parse throws IOException with exactly message; a parse that succeeds fails
     * with the inputs as the message.
     */
    private static void refuses(String ips, String domains, String message) {
        try { Bypass.parse(ips, domains); fail(ips + domains); }
        catch (IOException error) { assertEquals(message, error.getMessage()); }
    }

    private static String conf() {
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64() + "\nAddress = 10.8.0.2/32\n"
                + "DNS = 1.1.1.1\nJc = 4\n[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64()
                + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void importFile(String name, String content) throws Exception {
        // Writes content to a file in a new temp directory and answers the ACTION_OPEN_DOCUMENT
        // request with its file URI.
        File file = new File(Files.createTempDirectory("import").toFile(), name);
        Files.writeString(file.toPath(), content);
        click("Импорт .conf / .vpn");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The profile title is the name up to the first dot, so home.conf gives home.
        String title = name.substring(0, name.indexOf('.'));
        await(() -> ("Профиль «" + title + "» добавлен и выбран").equals(ShadowToast.getTextOfLatestToast()));
        await(() -> texts().contains("Профиль: " + title));
    }

    /** Answers Android's VPN consent screen with «OK», then runs the started TunnelService until the tunnel is up. */
    private ServiceController<TunnelService> grantAndStart(Activity asking) throws Exception {
        // The consent intent is the one the asking activity started for result.
        // setPrepareResult(null) makes later prepare calls see consent as given before RESULT_OK
        // is delivered.
        Intent consent = shadowOf(asking).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(asking).receiveResult(consent, Activity.RESULT_OK, null);
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits for the backend to report UP and for busy to clear.
        await(() -> app.backend.getState(app.tunnel) == Tunnel.State.UP && !app.busy);
        return service;
    }

    /** Sends the stop action, waits for the backend to go down and the service to stop itself, then destroys it as Android would. */
    private void stop(ServiceController<TunnelService> service, Intent stop) throws Exception {
        assertEquals("stop", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        // isStoppedBySelf means the service called stopSelf after the backend went down.
        await(() -> app.backend.getState(app.tunnel) == Tunnel.State.DOWN && shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // busy clears only once the service has been destroyed.
        await(() -> !app.busy);
    }

    /**
     * Unlike ServiceTest.click, only views currently shown count, and a miss fails with the text
     * that was not found.
     */
    private void click(String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        fail("no " + text);
    }

    private List<String> texts() {
        // AppStartTest.texts collects the strings under the decor view into the given list.
        return AppStartTest.texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * Adds view and then its descendants in pre-order to into.
     */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // The limit is 20 s of wall-clock time. Each round moves the main looper's clock by 100 ms
        // so delayed posts run, then sleeps 20 ms of real time for background threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
