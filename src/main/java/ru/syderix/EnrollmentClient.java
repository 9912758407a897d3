/*
 * Enrolls this device with a managed VPN server named in an invitation, then keeps its access
 * alive through signed leases. `open` builds each HTTPS connection: it validates the server entry,
 * pins the leaf certificate to `certificate_sha256`, disables redirects and sets timeouts. `post`
 * and `renew` send their requests through a `NetworkSession`. `enroll` stores a tunnel private key
 * in the app vault before any request, signs an enrollment transcript with the device alias,
 * checks and parses the returned config, runs one `renew`, and only then saves the profile.
 * `renew` is a challenge-then-lease exchange signed by the same alias.
 */
package ru.syderix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class EnrollmentClient {
    /**
     * Keeps the raw error code next to the readable message from `explain`, so callers can branch
     * on `code` instead of parsing text.
     */
    public static class Failure extends IOException {
        public final String code;
        public Failure(String code) { super(explain(code)); this.code = code; }
    }

    /**
     * An unknown code falls to the default message, which appends the raw code, so "FOO" is still
     * shown to the user; a null code throws `NullPointerException` from the string switch.
     */
    public static String explain(String code) {
        switch (code) {
            case "ACCESS_REVOKED": return "Администратор отозвал доступ к VPN.";
            case "INVITATION_EXPIRED": return "Приглашение истекло. Попросите администратора создать новое.";
            case "INVITATION_ALREADY_USED": return "Этот QR уже активирован на другом устройстве. Нужен новый пользователь и новый QR.";
            case "REVOCATION_PENDING": return "Доступ запрещён, но удаление туннеля ещё не подтверждено. Обновите список.";
            case "NAME_EXISTS": return "Пользователь с таким именем уже существует.";
            case "RATE_LIMITED": return "Слишком много запросов. Повторите через минуту.";
            case "SERVICE_UNAVAILABLE":
            case "ENGINE_UNAVAILABLE":
            case "ENGINE_COMMAND_FAILED": return "Сервер VPN временно недоступен.";
            case "DEVICE_PROOF_REJECTED": return "Сервер не принял ключ этого устройства.";
            case "INVALID_INVITATION": return "Приглашение неверное или удалено.";
            default: return "Операция не выполнена: " + code;
        }
    }

    /**
     * `bootstrap` defaults to true, so `/updates/` paths go through `UpdateNetwork.open` here.
     */
    public static HttpsURLConnection open(JSONObject server, String path) throws Exception {
        return open(server, path, true);
    }

    public static HttpsURLConnection open(JSONObject server, String path, boolean bootstrap) throws Exception {
        // Validation comes first, so the fingerprint read next is already 64 lowercase hex
        // characters and `api` is a bare https origin with an explicit port.
        Invitation.validateServer(server);
        String expectedFingerprint = server.getString("certificate_sha256");
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            // No issuers are advertised because trust comes from the fingerprint pin, not from a
            // certificate authority.
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates not accepted");
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The leaf certificate is pinned by its SHA-256 fingerprint; it must also be
                // within its validity period.
                if (chain == null || chain.length == 0) throw new CertificateException("Missing certificate");
                // Expired or not-yet-valid certificates throw `CertificateException` subclasses,
                // which leave the method unwrapped.
                chain[0].checkValidity();
                try {
                    // Only `chain[0]` is hashed, over its DER encoding; `hex` yields lowercase,
                    // matching the pattern `validateServer` enforces, and `isEqual` compares the
                    // ASCII bytes in constant time.
                    byte[] actual = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                    String actualFingerprint = Invitation.hex(actual);
                    if (!MessageDigest.isEqual(actualFingerprint.getBytes(StandardCharsets.US_ASCII),
                            expectedFingerprint.getBytes(StandardCharsets.US_ASCII))) {
                        throw new CertificateException("Server identity mismatch");
                    }
                } catch (GeneralSecurityException e) {
                    throw new CertificateException("Server identity rejected", e);
                }
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        // With null key managers, no client certificate is offered.
        context.init(null, trustManagers, new SecureRandom());
        String base = server.getString("api");
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        URL endpoint = new URL(base + path);
        // Only update paths with `bootstrap` true use `UpdateNetwork.open`; all others connect
        // directly with `Proxy.NO_PROXY`.
        HttpsURLConnection connection = (HttpsURLConnection) (path.startsWith("/updates/") && bootstrap
                ? UpdateNetwork.open(endpoint) : endpoint.openConnection(Proxy.NO_PROXY));
        // The connection is returned unconnected, so the pinned socket factory is in place before
        // any handshake.
        connection.setSSLSocketFactory(context.getSocketFactory());
        // With redirects off, the pinned connection cannot be sent on to another URL.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(7_000);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Each call uses a new `NetworkSession`, so nothing carries over between separate posts.
     */
    public static JSONObject post(JSONObject server, String path, JSONObject payload) throws Exception {
        return new NetworkSession(12_000L).post(server, path, payload);
    }

    public static JSONObject enroll(Context context, JSONObject server) throws Exception {
        ChipApp app = (ChipApp) context.getApplicationContext();
        String id = server.getString("id"), token = server.getString("token");
        // Hashing `api`, a newline and `id` gives the same identity for the same invitation on the
        // same server; the vault entry and device alias both hang off it.
        String identity = Invitation.hash(server.getString("api") + "\n" + id);
        String alias = "syderix.device." + identity;
        String deviceKey = DeviceIdentity.create(alias);
        String privateKey;
        // Synchronizing on the vault keeps this load-modify-save from interleaving with other code
        // that locks `app.vault`.
        synchronized (app.vault) {
            JSONObject state = app.vault.load();
            JSONObject enrollments = state.optJSONObject("enrollments");
            if (enrollments == null) { enrollments = new JSONObject(); state.put("enrollments", enrollments); }
            JSONObject pending = enrollments.optJSONObject(identity);
            // The key pair is generated once per identity and saved before any network call, so a
            // retry after a failed request reuses the same public key.
            if (pending == null) {
                pending = new JSONObject()
                        .put("private_key", new KeyPair().getPrivateKey().toBase64())
                        .put("alias", alias);
                enrollments.put(identity, pending);
                app.vault.save(state);
            }
            privateKey = pending.getString("private_key");
        }
        // Only the public half, derived from the stored private key, leaves the device.
        String publicKey = new KeyPair(Key.fromBase64(privateKey)).getPublicKey().toBase64();
        // The signature covers exactly these newline-joined fields in this order; changing the
        // order or separators changes the signed bytes.
        String transcript = "enroll\n" + id + "\n" + token + "\n" + publicKey + "\n" + deviceKey;
        JSONObject response = post(server, "/v1/enroll", new JSONObject()
                .put("id", id).put("token", token).put("public_key", publicKey)
                .put("device_key", deviceKey)
                .put("signature", DeviceIdentity.sign(alias, transcript)));
        // The response is accepted only if it has version 2 and echoes the same invitation id.
        if (response.getInt("version") != 2 || !id.equals(response.getString("id"))) {
            throw new IOException("Неподдерживаемый ответ сервера");
        }
        // The config comes back with a `CLIENT_PRIVATE_KEY` placeholder, which is filled with the
        // local key before decoding.
        String config = ConfigImport.decode(
                response.getString("config").replace("CLIENT_PRIVATE_KEY", privateKey));
        // The parse result is discarded; it is used only to throw on a malformed config before
        // anything is stored.
        Config.parse(new BufferedReader(new StringReader(config)));
        // `managed` carries what `open` and `renew` need; it has no `server_id`, so the first
        // lease transcript has no server line.
        JSONObject managed = new JSONObject()
                .put("id", id).put("api", server.getString("api"))
                .put("certificate_sha256", server.getString("certificate_sha256"))
                .put("alias", alias);
        // Renewal runs before the profile is saved, so a failed lease aborts enrollment and leaves
        // only the pending key in the vault.
        renew(managed);
        JSONObject profile = new JSONObject()
                .put("name", response.getString("name")).put("config", config).put("managed", managed);
        synchronized (app.vault) {
            JSONObject state = app.vault.load();
            JSONArray profiles = state.getJSONArray("profiles");
            // A profile whose managed alias matches is replaced in place; otherwise the new one is
            // appended. With three unmatched profiles, it lands at index 3 and `selected` becomes
            // 3.
            int replace = -1;
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject item = profiles.getJSONObject(i), old = item.optJSONObject("managed");
                if (old != null && alias.equals(old.optString("alias"))) { replace = i; break; }
            }
            if (replace >= 0) profiles.put(replace, profile); else { replace = profiles.length(); profiles.put(profile); }
            state.put("selected", replace);
            app.vault.save(state);
            return profile;
        }
    }

    public static int renew(JSONObject managed) throws Exception {
        return renew(managed, new NetworkSession(12_000L));
    }

    public static int renew(JSONObject managed, NetworkSession session) throws Exception {
        String id = managed.getString("id"), alias = managed.getString("alias");
        // The server's nonce is signed in the next request, so each lease signature is tied to a
        // fresh challenge.
        JSONObject challenge = session.post(managed, "/v1/challenge", new JSONObject().put("id", id));
        String nonce = challenge.getString("nonce");
        // The nonce must be exactly 43 URL-safe characters, the length of 32 bytes in unpadded
        // Base64.
        if (!nonce.matches("[A-Za-z0-9_-]{43}")) throw new IOException("Неверный ответ подтверждения");
        // An empty `server_id` is treated as absent; when present, it is added both to the signed
        // transcript and to the request.
        String serverId = managed.optString("server_id", "");
        String transcript = "lease\n" + id + "\n" + nonce +
                (serverId.isEmpty() ? "" : "\nserver:" + serverId);
        JSONObject request = new JSONObject()
                .put("id", id).put("nonce", nonce)
                .put("signature", DeviceIdentity.sign(alias, transcript));
        if (!serverId.isEmpty()) request.put("server_id", serverId);
        JSONObject response = session.post(managed, "/v1/lease", request);
        int seconds = response.getInt("lease_seconds");
        // Only 30 to 120 inclusive is accepted; 29 or 121 throws.
        if (seconds < 30 || seconds > 120) throw new IOException("Неверный срок разрешения");
        return seconds;
    }

}
