package ru.syderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.amnezia.awg.config.Config;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J15-J20 against the owner's server stand-in (sshd on 127.0.0.1:2222). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnerServerTest extends AppTestBase {
    /**
     * The root private key file for SSH; the picker hands its file URI to the app.
     */
    private final File key = new File(STUBS, "owner/client_key");
    /**
     * Eight random characters that keep container and user names distinct between runs.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    private MainActivity activity;

    /**
     * Like BooleanSupplier but allowed to throw, so a condition can read the vault.
     */
    interface Check { boolean ok() throws Exception; }

    /** Idles the main looper until the app's io work is done and the condition holds. */
    private void await(Check condition) throws Exception {
        // The cast requires app.io to be a ThreadPoolExecutor; its active count and queue show
        // when background work is done.
        ThreadPoolExecutor io = (ThreadPoolExecutor) app.io;
        // Polls every 50 ms for up to 120 s, idling the looper before each check so results posted
        // from io run first.
        for (long deadline = System.currentTimeMillis() + 120_000; ; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            // Both must be empty, because a queued task is not yet counted as active.
            if (io.getActiveCount() == 0 && io.getQueue().isEmpty() && condition.ok()) break;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
        // A last idle runs anything the finished work posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static View find(View root, Predicate<View> match) {
        // Pre-order and depth-first: the root is tested before its children, so an outer match
        // wins.
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View root, String text, Class<?> type) {
        // Every caller passes TextView or a subclass, so the cast after isInstance holds.
        return find(root, view -> type.isInstance(view) && text.equals(((TextView) view).getText().toString()));
    }

    private static void click(View root, String text) {
        View button = find(root, text, Button.class);
        // A missing button fails with its text as the message.
        assertNotNull(text, button);
        button.performClick();
        // Idling runs whatever the click posted.
        ShadowLooper.idleMainLooper();
    }

    private static EditText field(View root, String label) {
        View title = find(root, label, TextView.class);
        // Each form places its input right after its label in the same parent; an absent label
        // leaves title null and throws here.
        ViewGroup form = (ViewGroup) title.getParent();
        return (EditText) form.getChildAt(form.indexOfChild(title) + 1);
    }

    private View screen() { return activity.getWindow().getDecorView(); }

    private String shown() { return AppStartTest.texts(screen(), new ArrayList<>()).toString(); }

    /**
     * The most recent dialog, or null if this test has shown none.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the document picker with the stand-in's root key. */
    private void pickKey(int request) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The request code identifies the picker: the add-server form uses 14 and owner settings
        // uses 13.
        assertEquals(request, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(key)));
    }

    private static String qrText(Bitmap image) throws Exception {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // PURE_BARCODE tells the reader the bitmap is only the code, which holds for the app's
        // rendered QR images.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    private JSONObject peers(String container) throws Exception {
        // Reads the peers of interface awg0 from the container's state.json; each key is a peer's
        // public key.
        File state = new File(STUBS, "owner/containers/" + container + "/state.json");
        return new JSONObject(Files.readString(state.toPath())).getJSONObject("interfaces")
                .getJSONObject("awg0").getJSONObject("peers");
    }

    private static Config parse(String config) throws Exception {
        return Config.parse(new BufferedReader(new StringReader(config)));
    }

    /**
     * The client's public key, which is also the key of its entry in peers.
     */
    private static String publicKey(Config config) { return config.getInterface().getKeyPair().getPublicKey().toBase64(); }

    /** VPN tab «Добавить свой сервер»; confirms the host key when asked, as the owner would. */
    private Config addServer(String container, boolean install, boolean trustAsked) throws Exception {
        click(screen(), "Добавить свой сервер");
        AlertDialog form = dialog();
        View root = form.getWindow().getDecorView();
        field(root, "Адрес сервера").setText("127.0.0.1");
        field(root, "SSH-порт").setText("2222");
        field(root, "Контейнер VPN").setText(container);
        click(root, "Файл SSH-ключа");
        pickKey(14);
        ((CheckBox) find(root, "Установить AmneziaWG на сервер", CheckBox.class)).setChecked(install);
        // The first submit either finishes or, for an unknown host, stops at the host key prompt.
        confirm(form);
        await(() -> true);
        // After the host key is confirmed, the form is submitted again with the key now pinned.
        if (trustAsked) {
            click(dialog().getWindow().getDecorView(), "Совпадает · сохранить");
            confirm(form);
            await(() -> true);
        }
        // The toast confirms that the profile is named after the host and selected.
        assertEquals("Сервер добавлен, профиль «127.0.0.1» выбран", ShadowToast.getTextOfLatestToast());
        JSONObject data = app.vault.load();
        JSONObject profile = data.getJSONArray("profiles").getJSONObject(data.getInt("selected"));
        assertEquals("127.0.0.1", profile.getString("name"));
        Config config = parse(profile.getString("config"));
        JSONObject peer = peers(container).getJSONObject(publicKey(config));
        assertEquals(config.getInterface().getAddresses().get(0), peer.getString("allowed_ips"));
        // owner_access records the container and admin_server the SSH port, and admin access
        // becomes available.
        assertEquals(container, data.getJSONObject("owner_access").getJSONObject("server").getString("container"));
        assertEquals(2222, data.getJSONObject("admin_server").getInt("port"));
        assertTrue(app.admin.available());
        return config;
    }

    @Test public void addsOwnServerWithAndWithoutInstall() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String container = "syderix-test-" + suffix; // a new container each run, so the install creates it
        File folder = new File(STUBS, "owner/containers/" + container);
        try {
            // The first call installs and meets the host key prompt; the second reuses the pinned
            // key without installing.
            Config installed = addServer(container, true, true);
            addServer(container, false, false);
            // The installed profile's peer is still there after the second add.
            assertTrue(peers(container).has(publicKey(installed)));
        } finally {
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                // Reverse order deletes files before their folders, so each folder is empty when
                // its turn comes.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @Test public void ownerSettingsInstallServiceAndListUsers() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(screen(), "Пользователи");
        click(screen(), "Настройки владельца");
        AlertDialog form = dialog();
        View root = form.getWindow().getDecorView();
        field(root, "Адрес сервера").setText("127.0.0.1");
        field(root, "SSH-порт").setText("2222");
        click(root, "Файл SSH-ключа");
        pickKey(13);
        // The install checkbox starts checked.
        assertTrue(((CheckBox) find(root, "Установить / обновить службу пользователей", CheckBox.class)).isChecked());
        // The first round stops at the host key prompt, which is confirmed; the second round runs
        // with the key pinned.
        for (boolean first : new boolean[]{true, false}) {
            confirm(form);
            confirm(dialog()); // «Настроить»
            await(() -> true);
            if (first) click(dialog().getWindow().getDecorView(), "Совпадает · сохранить");
        }
        // Once setup has finished, the Users tab shows the control service address.
        assertTrue(shown(), shown().contains("Сервер: https://127.0.0.1:9443\n"));
        assertTrue(app.vault.load().getJSONObject("admin_server").getBoolean("control_installed"));
    }

    /** The state J15 or J16 leaves (host key pinned, users service installed, owner access remembered), Users tab. */
    private void owner() throws Exception {
        // The second space-separated field of an OpenSSH public key line is the Base64 key blob.
        String blob = Files.readString(new File(STUBS, "owner/host_key.pub").toPath()).split(" ")[1];
        // The pin is "SHA256:" plus the unpadded Base64 of the blob's SHA-256, the OpenSSH
        // fingerprint form, so no trust prompt appears.
        app.getSharedPreferences("ssh_hosts", 0).edit().putString("127.0.0.1:2222", "SHA256:" + Base64.getEncoder()
                .withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(blob))))
                .commit();
        String pem = Files.readString(key.toPath());
        // The container and the users service are created only when absent, so later tests reuse
        // them.
        if (!new File(STUBS, "owner/containers/syderix-awg").exists())
            SshProvisioner.create(app, "127.0.0.1", 2222, "root", pem, new char[0], "syderix-awg", 51820, true);
        app.admin = new AdminAccess(new JSONObject().put("host", "127.0.0.1").put("port", 2222).put("user", "root")
                .put("container", "syderix-awg").put("api_port", 9443), pem, new char[0]);
        // setup runs only while the control service's config file is absent.
        if (!new File("/opt/syderix-control/config.json").exists()) app.admin.setup(app, 9443);
        app.admin.remember(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(screen(), "Пользователи");
        // The tab loads in the background, and await waits until it shows the server address.
        await(() -> shown().contains("Сервер: https://127.0.0.1:9443"));
    }

    /**
     * A user's card is the parent of the TextView that shows the user's name.
     */
    private ViewGroup card(String name) { return (ViewGroup) find(screen(), name, TextView.class).getParent(); }

    /** Users tab: the name, «Подключить пользователя», then the QR dialog; answers the stored invitation. */
    private JSONObject createUser(String name) throws Exception {
        View create = find(screen(), "Подключить пользователя", Button.class);
        ViewGroup panel = (ViewGroup) create.getParent();
        ((EditText) panel.getChildAt(panel.indexOfChild(create) - 1)).setText(name);
        create.performClick();
        // The QR dialog's title is the user's name.
        await(() -> dialog() != null && name.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        JSONObject issued = app.vault.load().getJSONObject("issued_invites"); // this test's only one
        // keys().next() takes the single entry's id and returns its invitation.
        return issued.getJSONObject(issued.keys().next());
    }

    @Test public void createsUserWithQrInvitation() throws Exception {
        owner();
        String name = "owner-" + suffix;
        JSONObject invite = createUser(name);
        // The QR is the ImageView that holds a bitmap drawable.
        ImageView image = (ImageView) find(dialog().getWindow().getDecorView(),
                view -> view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable);
        // The token is read back from the rendered pixels, not from stored data.
        JSONObject scanned = Invitation.decode(qrText(((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertEquals(invite.getString("token"), scanned.getString("token"));
        // The card shows the user as waiting for one device to activate.
        assertTrue(shown().contains(name + ", Ожидает активации одного устройства"));
    }

    @Test public void sharesQrOfUserAgain() throws Exception {
        owner();
        String name = "owner-" + suffix;
        JSONObject invite = createUser(name);
        // Dismissed so the card's buttons can be reached.
        dialog().dismiss();
        click(card(name), "Показать QR");
        confirm(dialog()); // «Поделиться QR»
        // Sharing goes through a chooser that wraps the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus ".files", the same one Updates.install uses.
        assertEquals("ru.syderix.files", uri.getAuthority());
        // The QR is saved in the cache under qr/, named after the invitation id.
        File png = new File(app.getCacheDir(), "qr/" + invite.getString("id") + ".png");
        assertTrue(uri.getPath().endsWith("/" + png.getName()));
        assertEquals(invite.getString("token"),
                Invitation.decode(qrText(BitmapFactory.decodeFile(png.getPath()))).getString("token"));
    }

    @Test public void revokesUserAndRetriesPendingRevoke() throws Exception {
        owner();
        String name = "owner-" + suffix;
        JSONObject invite = createUser(name);
        dialog().dismiss();
        // The invited phone enrols, so the user has a peer in the container.
        JSONObject profile = EnrollmentClient.enroll(app, invite);
        String peer = publicKey(parse(profile.getString("config")));
        assertTrue(peers("syderix-awg").has(peer));
        // A refresh that starts while the confirmation is open keeps the revoke from running beside it.
        click(card(name), "Удалить пользователя");
        AlertDialog confirmation = dialog();
        // A refresh started while the confirmation is open makes the confirmed revoke stop with a
        // wait toast.
        click(screen(), "Обновить список");
        confirm(confirmation);
        assertEquals("Дождитесь завершения операции.", ShadowToast.getTextOfLatestToast());
        await(() -> true);
        // The peer is still present, because the stopped revoke changed nothing.
        assertTrue(peers("syderix-awg").has(peer));
        File engineFail = new File(STUBS, "owner/engine-fail");
        try {
            // While this file exists the revoke ends as REVOCATION_PENDING, as the toast check
            // below shows.
            assertTrue(engineFail.createNewFile());
            click(card(name), "Удалить пользователя");
            confirm(dialog()); // «Удалить и отключить»
            await(() -> true);
            assertEquals(EnrollmentClient.explain("REVOCATION_PENDING"), ShadowToast.getTextOfLatestToast());
            click(screen(), "Обновить список");
            await(() -> true);
        } finally {
            // Removed in finally, so a failed assertion does not leave the file in place for other
            // tests.
            engineFail.delete();
        }
        // After the refresh, the card shows the revocation waiting for the server's confirmation.
        assertTrue(shown().contains(name + ", Отзыв доступа: требуется подтверждение сервера"));
        // The retry runs without the file present, so it completes.
        click(card(name), "Повторить отзыв");
        confirm(dialog());
        await(() -> true);
        // The card is gone, the peer is removed and the issued invitation is dropped from the
        // vault.
        assertNull(find(screen(), name, TextView.class));
        assertFalse(peers("syderix-awg").has(peer));
        assertFalse(app.vault.load().getJSONObject("issued_invites").has(invite.getString("id")));
    }

    @Test public void forgetsOwnerAccess() throws Exception {
        owner();
        click(screen(), "Забыть доступ владельца");
        confirm(dialog()); // «Забыть»
        // Forgetting clears owner_access from the vault and app.admin from memory.
        assertNull(app.vault.load().optJSONObject("owner_access"));
        assertNull(app.admin);
        assertTrue(shown().contains("Доступ владельца удалён с телефона"));
    }

    @Test public void scriptsKeepAddressAndUserOfRepeatsAndRefuseTakenName() throws Exception {
        owner();
        String pem = Files.readString(key.toPath());
        // A repeated provision of the same device key keeps its address.
        String[] configs = new String[2];
        // Two calls with identical arguments and install off must produce configs with the same
        // addresses.
        for (int i = 0; i < 2; i++)
            configs[i] = SshProvisioner.create(app, "127.0.0.1", 2222, "root", pem, new char[0], "syderix-awg", 51820, false);
        assertEquals(parse(configs[0]).getInterface().getAddresses(), parse(configs[1]).getInterface().getAddresses());
        String name = "owner-" + suffix, id = UUID.randomUUID().toString(), token = Invitation.randomToken();
        long expires = app.admin.create(app, name, id, token).getLong("expires");
        // After a 1.1 s pause a newly made user would get a later expires, so an equal value shows
        // the repeat returned the existing user.
        Thread.sleep(1100); // a new user would expire a second later
        assertEquals(expires, app.admin.create(app, name, id, token).getLong("expires"));
        try {
            // The same name with a new id and token must be refused.
            app.admin.create(app, name, UUID.randomUUID().toString(), Invitation.randomToken());
            fail("a taken name was accepted");
        } catch (EnrollmentClient.Failure taken) {
            // The refusal carries the server's message about the taken name.
            assertEquals("Пользователь с таким именем уже существует.", taken.getMessage());
        }
    }
}
