package ru.syderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLException;

import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** A user invited to the owner's server stand-in, whose control.py serve answers on 127.0.0.1:9443. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitedUserTest extends AppTestBase {
    /**
     * Fingerprint taken from the first list attempt; it is static, so later tests in the run skip
     * that attempt.
     */
    private static String hostKey;
    /**
     * Result of access.setup, kept for the run so tests can open the control API directly.
     */
    private static JSONObject control;

    /** The owner's access as the app keeps it: host key confirmed once, users service installed once a run. */
    private AdminAccess owner() throws Exception {
        String key = new String(Files.readAllBytes(new File(STUBS, "owner/client_key").toPath()));
        AdminAccess access = new AdminAccess(new JSONObject().put("host", "127.0.0.1").put("port", 2222)
                .put("user", "root").put("container", "syderix-awg").put("api_port", 9443), key, new char[0]);
        // The first list is expected to throw TrustNeeded, and its fingerprint is kept as if the
        // owner had confirmed it.
        if (hostKey == null) try { access.list(app); } catch (SshProvisioner.TrustNeeded need) { hostKey = need.fingerprint; }
        // Written for every test, because each test starts with fresh preferences.
        app.getSharedPreferences("ssh_hosts", 0).edit().putString("127.0.0.1:2222", hostKey).commit();
        if (control == null) {
            // The owner added the server (J15) before inviting anyone; another test may be doing it right now.
            File container = new File(STUBS, "owner/containers/syderix-awg");
            // The container folder under STUBS shows whether the server was already created.
            if (!container.exists()) try {
                // If create fails but the folder now exists, another test made it meanwhile and
                // the error is dropped.
                SshProvisioner.create(app, "127.0.0.1", 2222, "root", key, new char[0], "syderix-awg", 51820, true);
            } catch (IOException error) { if (!container.exists()) throw error; }
            control = access.setup(app, 9443);
        }
        return access;
    }

    /** A one-device invitation, as the Users tab creates it. */
    private JSONObject invite(AdminAccess owner) throws Exception {
        // The id's first 8 characters make the user name distinct, and the full id and a random
        // token go to the server.
        String id = UUID.randomUUID().toString();
        return owner.create(app, "invited-" + id.substring(0, 8), id, Invitation.randomToken());
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 60 s, idling the main looper each round so posted toasts and
        // UI updates run.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean click(View view, String text) {
        // Depth-first; the first Button whose text matches is clicked and the search stops.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** «Подключиться по QR», then the image is picked in the system's document picker. */
    private static void pickQr(MainActivity activity, File png) {
        assertTrue(click(activity.getWindow().getDecorView(), "Подключиться по QR"));
        // The picker must ask for images, and the result hands back a file URI to the PNG.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /**
     * One flow in order, because each step needs the state left by the one before: enrolment from
     * the QR, refusal of a second use, connecting, then a stop after revocation.
     */
    @Test public void qrInvitationEnrolsConnectsWithLeasesAndStopsOnRevoke() throws Exception {
        AdminAccess owner = owner();
        JSONObject invite = invite(owner);
        File png = new File(app.getCacheDir(), "invite.png");
        try (OutputStream output = new FileOutputStream(png)) {
            // The invitation is drawn at 900 px and saved as a PNG, so it goes through the same
            // image path as a user's pick.
            UsersPanel.qrBitmap(Invitation.encode(invite), 900).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickQr(activity, png);
        String added = "Профиль «" + invite.getString("name") + "» добавлен и выбран";
        // The toast names the invitation's profile and confirms that it was selected.
        await(() -> added.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        JSONObject data = app.vault.load();
        // The selected profile's managed block records which invitation it came from.
        JSONObject managed = data.getJSONArray("profiles").getJSONObject(data.getInt("selected")).getJSONObject("managed");
        assertEquals(invite.getString("id"), managed.getString("id"));

        // The same QR on another device: its keystore lacks this device's key and its vault has no enrolment.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = managed.getString("alias");
        // Key and chain are kept so the entry can be restored after the second pick.
        Key deviceKey = store.getKey(alias, null);
        Certificate[] chain = store.getCertificateChain(alias);
        store.deleteEntry(alias);
        // Locked on the vault, as its callers do, so this load, change and save does not
        // interleave with the app's own writes.
        synchronized (app.vault) { JSONObject state = app.vault.load(); state.remove("enrollments"); app.vault.save(state); }
        pickQr(activity, png);
        // With neither an enrolment nor a key on the device, the used token is refused and the app
        // shows its text for that code.
        await(() -> EnrollmentClient.explain("INVITATION_ALREADY_USED").equals(ShadowToast.getTextOfLatestToast()));
        // Restored so the following steps connect as the enrolled device.
        store.setKeyEntry(alias, deviceKey, null, chain);

        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN earlier
        assertTrue(click(activity.getWindow().getDecorView(), "Подключить"));
        // Robolectric does not run started services, so the started intent is fed to a built
        // TunnelService by hand.
        Robolectric.buildService(TunnelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // busy must also clear, so the start has fully finished before revoking.
        await(() -> app.state == Tunnel.State.UP && !app.busy);
        owner.revoke(app, invite.getString("id"));
        // TunnelService renews every 25 s of SystemClock, which is Robolectric's clock: move it past the renewal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        // The renewal after revocation sets this message, and the tunnel is down.
        await(() -> "Доступ к VPN отозван".equals(app.message));
        assertEquals(Tunnel.State.DOWN, app.state);
    }

    @Test public void pickedQrIsReadWhereTheFinderMissesIt() throws Exception {
        // The finder misses this clean code; once read, the old link format is refused by decode.
        File png = new File(app.getCacheDir(), "old.png");
        try (OutputStream output = new FileOutputStream(png)) {
            // An old-format link with 110 filler characters is encoded, so the picked image holds
            // a readable code that decode must refuse.
            UsersPanel.qrBitmap("syderix://invite/v1/" + "x".repeat(110), 900).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        pickQr(Robolectric.buildActivity(MainActivity.class).setup().get(), png);
        // The refusal toast shows the image was read and then rejected, not left unread.
        await(() -> "Это не приглашение SydeRix 0.2".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void speedTestOnInvitedProfileReportsFigures() throws Exception {
        // Enrols directly, without the QR flow.
        EnrollmentClient.enroll(app, invite(owner()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(click(activity.getWindow().getDecorView(), "Проверить скорость"));
        // Passes once a visible text begins with download and upload figures in Mbit/s and a
        // newline; (?s) lets the trailing .* span further lines.
        await(() -> AppStartTest.texts(activity.getWindow().getDecorView(), new ArrayList<>()).stream()
                .anyMatch(text -> text.matches("(?s)↓ [\\d.,]+ Мбит/с   ↑ [\\d.,]+ Мбит/с\n.*")));
    }

    @Test public void openAcceptsOnlyThePinnedCertificate() throws Exception {
        owner();
        // The control description from setup carries the real certificate's hash, so this request
        // succeeds.
        assertEquals(200, EnrollmentClient.open(control, "/speed/down?bytes=0").getResponseCode());
        // A copy with the pin replaced by the hash of another string must fail during the TLS
        // handshake.
        JSONObject other = new JSONObject(control.toString()).put("certificate_sha256", Invitation.hash("another"));
        assertThrows(SSLException.class, () -> EnrollmentClient.open(other, "/speed/down?bytes=0").getResponseCode());
    }

    @Test public void expiredInvitationAndForeignDeviceProofAreRefused() throws Exception {
        AdminAccess owner = owner();
        JSONObject expired = invite(owner);
        // python3 edits the server's SQLite users table in place, setting expires to 1 for this
        // invitation's id.
        Process edit = new ProcessBuilder("python3", "-c", "import sqlite3, sys; db = sqlite3.connect(sys.argv[1]); "
                + "db.execute('UPDATE users SET expires = ? WHERE id = ?', (1, sys.argv[2])); db.commit()",
                "/opt/syderix-control/data/users.db", expired.getString("id")).inheritIO().start();
        // A non-zero exit means the database edit failed.
        assertEquals(0, edit.waitFor());
        assertEquals("INVITATION_EXPIRED",
                assertThrows(EnrollmentClient.Failure.class, () -> EnrollmentClient.enroll(app, expired)).code);

        // The device key of one keystore entry with the signature of another.
        JSONObject fresh = invite(owner);
        // publicKey is the public half of a new tunnel key pair, and deviceKey is the public key
        // of keystore entry a.
        String publicKey = new KeyPair().getPublicKey().toBase64(), deviceKey = DeviceIdentity.create("test.device.a");
        // The signed transcript joins the fields with newlines, in the same order the request
        // carries them.
        String transcript = "enroll\n" + fresh.getString("id") + "\n" + fresh.getString("token") + "\n" + publicKey + "\n" + deviceKey;
        JSONObject request = new JSONObject().put("id", fresh.getString("id")).put("token", fresh.getString("token"))
                .put("public_key", publicKey).put("device_key", deviceKey);
        DeviceIdentity.create("test.device.b");
        // The signature comes from entry b, so it does not match device_key and the server must
        // reject the proof.
        request.put("signature", DeviceIdentity.sign("test.device.b", transcript));
        assertEquals("DEVICE_PROOF_REJECTED", assertThrows(EnrollmentClient.Failure.class,
                () -> EnrollmentClient.post(fresh, "/v1/enroll", request)).code);
    }
}
