package ru.syderix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigImport {
    /**
     * 1024 * 1024 = 1048576 bytes. This bounds raw reads and is also passed to SafeJson.object
     * when JSON is parsed.
     */
    public static final int LIMIT = 1024 * 1024;

    public static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Checked before writing, so the buffer never exceeds LIMIT. For example, 1048000
            // bytes already held plus 8192 more throws, while exactly LIMIT is accepted.
            if (output.size() + count > LIMIT) throw new IOException("Файл слишком большой (максимум 1 МБ)");
            output.write(buffer, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String decode(String input) throws Exception {
        // Strips byte order marks wherever they occur, then trims whitespace, so the [Interface]
        // prefix test works on files saved with a BOM.
        input = input.replace("\uFEFF", "").trim();
        if (!input.startsWith("[Interface]")) {
            String encoded = input.startsWith("vpn://") ? input.substring(6) : input;
            byte[] bytes;
            try {
                // Tries the URL-safe alphabet first and falls back to the standard one. If both
                // fail, the second IllegalArgumentException propagates to the caller.
                bytes = Base64.getUrlDecoder().decode(encoded);
            } catch (IllegalArgumentException ignored) {
                bytes = Base64.getDecoder().decode(encoded);
            }
            // The first four bytes are skipped and not inspected. At least two bytes must follow
            // them for the inflater.
            if (bytes.length < 6) throw new IOException("Повреждённый .vpn");
            // Because read is applied to the inflated stream, LIMIT also caps the decompressed
            // JSON.
            try (InputStream inflater = new InflaterInputStream(new ByteArrayInputStream(bytes, 4, bytes.length - 4))) {
                JSONObject root = SafeJson.object(read(inflater), LIMIT);
                JSONArray containers = root.getJSONArray("containers");
                String selected = null;
                for (int index = 0; index < containers.length(); index++) {
                    JSONObject awg = containers.getJSONObject(index).optJSONObject("awg");
                    if (awg == null) continue;
                    Object lastValue = awg.opt("last_config");
                    // last_config may be a nested object or a JSON string, and a string is parsed
                    // again.
                    JSONObject last = lastValue instanceof JSONObject ? (JSONObject) lastValue
                            : SafeJson.object(String.valueOf(lastValue), LIMIT);
                    // Checked before assignment, so a second awg container causes a rejection
                    // rather than silently replacing the first.
                    if (selected != null) throw new IOException("Несколько AWG-профилей: экспортируйте отдельный .conf");
                    selected = last.getString("config");
                }
                if (selected == null) throw new IOException("В файле нет поддерживаемого AmneziaWG-конфига");
                input = selected;
            }
        }
        if (!input.contains("[Peer]")) throw new IOException("Отсутствует секция Peer");
        Set<String> blocked = Set.of("preup", "postup", "predown", "postdown", "saveconfig");
        // Keys are trimmed and compared case-insensitively, and a line without '=' is tested as a
        // whole. For example, "PostUp = iptables ..." yields "postup" and is rejected.
        for (String line : input.split("\\R")) {
            int delimiter = line.indexOf('=');
            String key = (delimiter >= 0 ? line.substring(0, delimiter) : line).trim().toLowerCase(Locale.ROOT);
            if (blocked.contains(key)) throw new IOException("Конфиг с исполняемыми командами не поддерживается");
        }
        // Normalises the result to end in exactly one newline.
        return input.trim() + "\n";
    }

    public static String withExclusions(String config, Set<String> packages) {
        // Removes every existing ExcludedApplications or IncludedApplications line, matching
        // case-insensitively per line and including its line break. If packages is non-empty, one
        // ExcludedApplications line is inserted right after the first [Interface] header, in the
        // set's iteration order.
        config = config.replaceAll("(?im)^\\s*(ExcludedApplications|IncludedApplications)\\s*=.*(?:\\R|$)", "");
        if (packages.isEmpty()) return config;
        return config.replaceFirst("(?i)\\[Interface\\]", "[Interface]\nExcludedApplications = " + String.join(", ", packages));
    }
}
