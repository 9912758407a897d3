/*
 * Builds and checks invitation links, which are the fixed prefix followed by unpadded URL-safe
 * Base64 of a JSON object. `decode` caps the input length, decodes and parses it through
 * `SafeJson`, then checks the server entry and each field. `encode` passes its own output through
 * `decode`, so it only returns links that `decode` accepts. `hex` and `hash` also supply the
 * certificate pin and device identity used by `EnrollmentClient`.
 */
package ru.syderix;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class Invitation {
    public static final String PREFIX = "syderix://invite/v2/";

    public static String randomToken() {
        // 32 bytes encode to 43 unpadded characters, the length the token and nonce checks
        // require.
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // `& 0xff` prevents sign extension, so the byte -1 prints as "ff"; `Locale.ROOT` keeps the
        // digits plain ASCII.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    public static String hash(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static void validateServer(JSONObject invitation) throws Exception {
        URI server = new URI(invitation.getString("api"));
        if (!"https".equals(server.getScheme()) || server.getHost() == null
                || server.getRawUserInfo() != null || server.getRawQuery() != null
                || server.getRawFragment() != null || (!server.getPath().isEmpty()
                && !server.getPath().equals("/")) || server.getPort() < 1 || server.getPort() > 65535) {
            throw new IOException("Неверный адрес сервера в приглашении");
        }
        // Lowercase only, matching the output of `hex` that `open` compares against.
        if (!invitation.getString("certificate_sha256").matches("[a-f0-9]{64}")) {
            throw new IOException("Неверный отпечаток сертификата");
        }
    }

    public static JSONObject decode(String data) throws Exception {
        // Cap the encoded input before it reaches the Base64 decoder.
        if (data == null || data.length() > 4096 || !data.startsWith(PREFIX)) {
            throw new IOException("Это не приглашение SydeRix 0.2");
        }
        // An invalid Base64 character makes the decoder throw `IllegalArgumentException` before
        // any parsing.
        JSONObject invitation = SafeJson.object(
                new String(Base64.getUrlDecoder().decode(data.substring(PREFIX.length())),
                        StandardCharsets.UTF_8), 4096);
        validateServer(invitation);
        String id = invitation.getString("id");
        // The round trip accepts only the canonical lowercase UUID form; uppercase input fails the
        // comparison, and malformed input throws from `fromString`.
        if (!UUID.fromString(id).toString().equals(id)) {
            throw new IOException("Неверный идентификатор приглашения");
        }
        if (!invitation.getString("token").matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Приглашение повреждено");
        }
        // `expires` is only checked to be positive here, not compared with the clock.
        if (invitation.getLong("expires") <= 0) throw new IOException("Неверный срок приглашения");
        if (invitation.has("config") || invitation.has("private_key")) {
            throw new IOException("QR с приватным конфигом не поддерживается");
        }
        return invitation;
    }

    public static String encode(JSONObject invitation) throws Exception {
        String link = PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(invitation.toString().getBytes(StandardCharsets.UTF_8));
        // The decoded result is discarded; any rejection propagates, so invalid invitations are
        // never returned.
        decode(link);
        return link;
    }
}
