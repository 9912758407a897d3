/*
 * Keeps one server's description, private key and passphrase in memory and runs owner actions on
 * that server through SshProvisioner.request. Each request first calls available(), which wipes
 * the credentials once more than ten minutes have passed since the last request, and then restarts
 * that clock. remember, restore and forget write, read and delete the "owner_access" entry in the
 * application's Vault. setup, list, create and revoke each build a JSON message and send it
 * through request.
 */
package ru.syderix;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

/** Owner SSH session that expires after ten minutes without use. */
public final class AdminAccess {
    /**
     * Read for "host", "port", "user" and, in setup, "container"; a missing key makes the
     * JSONObject getter throw.
     */
    public final JSONObject server;
    /**
     * An empty key marks a closed session, and available tests only this.
     */
    private String key;
    /**
     * The constructor clones the caller's array, so close zeroes only this copy.
     */
    private char[] password;
    /**
     * A monotonic clock, so changing the wall clock does not shorten or extend the session; it is
     * set at construction, so a restored session starts with a full ten minutes.
     */
    private long used = SystemClock.elapsedRealtime();

    public AdminAccess(JSONObject server, String key, char[] password) {
        this.server = server;
        this.key = key;
        this.password = password.clone();
    }

    public synchronized void remember(Context appContext) throws Exception {
        if (!available()) throw new IOException("Нет доступа владельца");
        Vault vault = ((ChipApp) appContext.getApplicationContext()).vault;
        // Locking the vault around load and save keeps a concurrent writer that locks the same
        // vault, as forget does, from having its change overwritten.
        synchronized (vault) {
            JSONObject data = vault.load();
            data.put("owner_access", new JSONObject()
                    .put("server", server)
                    .put("key", key)
                    .put("password", new String(password)));
            vault.save(data);
        }
    }

    public static AdminAccess restore(Context appContext) throws Exception {
        // Returns null when nothing was saved; a missing password becomes an empty passphrase.
        JSONObject saved = ((ChipApp) appContext.getApplicationContext()).vault.load().optJSONObject("owner_access");
        if (saved == null) return null;
        return new AdminAccess(saved.getJSONObject("server"), saved.getString("key"),
                saved.optString("password").toCharArray());
    }

    public static void forget(Context appContext) throws Exception {
        ChipApp app = (ChipApp) appContext.getApplicationContext();
        // The live session is wiped before the vault write, so its credentials are cleared even if
        // saving fails.
        if (app.admin != null) app.admin.close();
        app.admin = null;
        synchronized (app.vault) {
            JSONObject data = app.vault.load();
            data.remove("owner_access");
            app.vault.save(data);
        }
    }

    /**
     * Cannot be undone: afterwards available stays false, and a new AdminAccess is needed.
     */
    public synchronized void close() {
        key = "";
        Arrays.fill(password, '\0');
    }

    public synchronized boolean available() {
        // For example, 600,000 ms since the last request still counts as open; 600,001 ms closes
        // it.
        if (SystemClock.elapsedRealtime() - used > 10 * 60_000L) close();
        return !key.isEmpty();
    }

    public JSONObject request(Context appContext, String scriptName, JSONObject message) throws Exception {
        String privateKey;
        char[] passphrase;
        // Credentials are copied under the lock and the SSH call runs outside it, so a slow call
        // does not block other threads, and the cloned passphrase is not zeroed by a concurrent
        // close.
        synchronized (this) {
            if (!available()) throw new IOException("Сессия управления закончилась. Выберите SSH-ключ снова.");
            used = SystemClock.elapsedRealtime();
            privateKey = key;
            passphrase = password.clone();
        }
        return SshProvisioner.request(appContext, server.getString("host"), server.getInt("port"),
                server.getString("user"), privateKey, passphrase, scriptName, message);
    }

    public JSONObject setup(Context appContext, int apiPort) throws Exception {
        String source;
        try (InputStream input = appContext.getAssets().open("control.py")) {
            // The script is sent Base64-encoded from its UTF-8 bytes inside the JSON message.
            source = ConfigImport.read(input);
        }
        return request(appContext, "install_control.py", new JSONObject()
                .put("host", server.getString("host"))
                .put("container", server.getString("container"))
                .put("api_port", apiPort)
                .put("control_source", Base64.getEncoder().encodeToString(source.getBytes(StandardCharsets.UTF_8))));
    }

    public JSONObject list(Context appContext) throws Exception {
        // list, create and revoke pass no script name and choose the operation with the "action"
        // field.
        return request(appContext, null, new JSONObject().put("action", "list"));
    }

    public JSONObject create(Context appContext, String name, String deviceId, String token) throws Exception {
        // Only the token's hash is sent; the raw token goes only into the returned object,
        // alongside the server's "expires", "api" and "certificate_sha256", which must all be
        // present or a JSONException is thrown.
        JSONObject result = request(appContext, null, new JSONObject()
                .put("action", "create").put("name", name).put("id", deviceId)
                .put("invite_hash", Invitation.hash(token)));
        return new JSONObject().put("id", deviceId).put("name", name)
                .put("token", token).put("expires", result.getLong("expires"))
                .put("api", result.getString("api"))
                .put("certificate_sha256", result.getString("certificate_sha256"));
    }

    public JSONObject revoke(Context appContext, String deviceId) throws Exception {
        return request(appContext, null, new JSONObject()
                .put("action", "revoke").put("id", deviceId));
    }
}
