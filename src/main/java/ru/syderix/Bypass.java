/*
 * Turns user-entered lists of IPv4 networks and domain names into Xray routing rules that send
 * matching traffic straight out through a freedom outbound tagged "direct". saved reads both lists
 * from the "ui" preferences, and parse validates and normalises them. apply then inserts them into
 * a JSON config. Every rejection is an IOException carrying a message meant for the user.
 */
package ru.syderix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Bypass {
    static final class Rules {
        final List<String> ips, domains;
        Rules(List<String> ips, List<String> domains) { this.ips = ips; this.domains = domains; }
        boolean empty() { return ips.isEmpty() && domains.isEmpty(); }
    }

    static Rules saved(Context context) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        return parse(preferences.getString("excluded_ips", ""), preferences.getString("excluded_domains", ""));
    }

    static Rules parse(String ips, String domains) throws IOException {
        // The 8000-character limit applies to both raw strings together, before any splitting.
        if (ips.length() + domains.length() > 8000)
            throw new IOException("Слишком большой список исключений");
        return new Rules(items(ips, true), items(domains, false));
    }

    /** Puts the user's direct rules before the existing routing rules and turns on sniffing for domain matching. */
    static String apply(String raw, Rules rules) throws IOException {
        // With no rules the input is returned untouched, even null, without validation.
        if (rules.empty()) return raw;
        if (raw == null || raw.length() > 262144)
            throw new IOException("Некорректная Xray-конфигурация");
        try {
            JSONObject config = new JSONObject(raw);
            JSONArray inbounds = config.getJSONArray("inbounds");
            // Only the first inbound gets sniffing, replacing any it had; reading HTTP, TLS and
            // QUIC lets Xray learn the domain, so domain rules can match.
            inbounds.getJSONObject(0).put("sniffing", new JSONObject().put("enabled", true)
                    .put("destOverride", new JSONArray().put("http").put("tls").put("quic")));
            JSONArray outbounds = config.getJSONArray("outbounds");
            // An existing "direct" tag would clash with the outbound added below, so such a config
            // is rejected.
            for (int i = 0; i < outbounds.length(); i++)
                if ("direct".equals(outbounds.getJSONObject(i).optString("tag")))
                    throw new IOException("Xray-конфигурация уже содержит прямой выход");
            outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));
            JSONArray policy = new JSONArray();
            if (!rules.ips.isEmpty()) policy.put(new JSONObject().put("type", "field")
                    .put("outboundTag", "direct").put("ip", new JSONArray(rules.ips)));
            if (!rules.domains.isEmpty()) {
                JSONArray sites = new JSONArray();
                for (String domain : rules.domains) sites.put("domain:" + domain);
                policy.put(new JSONObject().put("type", "field").put("outboundTag", "direct")
                        .put("domain", sites));
            }
            // Xray tries rules in order, so putting the user's rules first makes them take
            // precedence over every existing rule.
            JSONObject routing = config.optJSONObject("routing");
            if (routing == null) routing = new JSONObject();
            JSONArray old = routing.optJSONArray("rules");
            if (old != null) {
                for (int i = 0; i < old.length(); i++) policy.put(old.get(i));
            }
            // Overwrites any existing strategy; with IPIfNonMatch, a domain that matches no rule
            // is resolved and checked against the IP rules.
            routing.put("domainStrategy", "IPIfNonMatch");
            routing.put("rules", policy);
            config.put("routing", routing);
            return config.toString();
        } catch (IOException error) {
            throw error;
        } catch (Exception ignored) {
            throw new IOException("Некорректная Xray-конфигурация");
        }
    }

    private static List<String> items(String raw, boolean addresses) throws IOException {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // Splits on runs of whitespace, commas and semicolons; the blank part left by a leading
        // separator is skipped.
        for (String part : raw.split("[\\s,;]+")) {
            if (part.isBlank()) continue;
            // The cap is checked before the duplicate test, so a repeat after 32 distinct values
            // still throws.
            if (result.size() == 32)
                throw new IOException("Не больше 32 значений в одном списке");
            String item = addresses ? address(part) : site(part);
            boolean duplicate = false;
            for (String existing : result) duplicate |= existing.equalsIgnoreCase(item);
            if (!duplicate) result.add(item);
        }
        return new ArrayList<>(result);
    }

    private static String site(String raw) throws IOException {
        // Strips one leading "*." and one trailing dot, so "*.Example.com." becomes "example.com".
        // Only ASCII letters, digits and hyphens are allowed, so non-ASCII names must be entered
        // in punycode.
        String site = raw.startsWith("*.") ? raw.substring(2) : raw;
        site = site.endsWith(".") ? site.substring(0, site.length() - 1) : site;
        site = site.toLowerCase(Locale.ROOT);
        if (site.length() < 3 || site.length() > 253 || !site.contains(".")
                || site.indexOf('/') >= 0 || site.indexOf(':') >= 0)
            throw new IOException("Некорректный сайт: " + raw);
        // The -1 limit keeps empty labels, so "a..b" or a leading dot is rejected.
        for (String label : site.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-"))
                throw new IOException("Некорректный сайт: " + raw);
            for (int i = 0; i < label.length(); i++) {
                char value = label.charAt(i);
                boolean allowed = value >= 'a' && value <= 'z' || value >= '0' && value <= '9' || value == '-';
                if (!allowed) throw new IOException("Некорректный сайт: " + raw);
            }
        }
        return site;
    }

    private static String address(String raw) throws IOException {
        String[] parts = raw.split("/", -1);
        if (parts.length > 2) throw new IOException("Некорректный IP: " + raw);
        int prefix = 32;
        if (parts.length == 2) {
            try { prefix = Integer.parseInt(parts[1]); }
            catch (NumberFormatException ignored) { throw new IOException("Некорректный IP: " + raw); }
        }
        if (prefix < 16 || prefix > 32)
            throw new IOException("Допустима маска от /16 до /32");
        String[] octets = parts[0].split("\\.", -1);
        if (octets.length != 4) throw new IOException("Некорректный IP: " + raw);
        long address = 0;
        for (String octet : octets) {
            // Each octet has 1–3 characters and no leading zero, so "01" is rejected.
            if (octet.isEmpty() || octet.length() > 3 || octet.length() > 1 && octet.charAt(0) == '0')
                throw new IOException("Некорректный IP: " + raw);
            int value;
            try {
                value = Integer.parseInt(octet);
            } catch (NumberFormatException ignored) {
                throw new IOException("Некорректный IP: " + raw);
            }
            if (value < 0 || value > 255) throw new IOException("Некорректный IP: " + raw);
            address = address << 8 | value;
        }
        // For example, /24 gives 0xffffff00.
        long mask = prefix == 0 ? 0 : 0xffff_ffffL << (32 - prefix) & 0xffff_ffffL;
        if ((address & ~mask) != 0) throw new IOException("Укажите адрес сети, например 1.2.3.0/24");
        if (overlaps(address, prefix, 0x7f00_0000L, 8)
                || overlaps(address, prefix, 0xa9fe_0000L, 16)
                || overlaps(address, prefix, 0xc612_0000L, 15)
                || overlaps(address, prefix, 0x0a00_2a00L, 30)
                || overlaps(address, prefix, 0xe000_0000L, 4)
                || address == 0 || address == 0xffff_ffffL)
            throw new IOException("Этот адрес нельзя исключать");
        return String.format(Locale.ROOT, "%d.%d.%d.%d/%d", address >> 24 & 255,
                address >> 16 & 255, address >> 8 & 255, address & 255, prefix);
    }

    private static boolean overlaps(long left, int leftPrefix, long right, int rightPrefix) {
        int common = Math.min(leftPrefix, rightPrefix);
        long mask = common == 0 ? 0 : 0xffff_ffffL << (32 - common) & 0xffff_ffffL;
        return (left & mask) == (right & mask);
    }

    private Bypass() {}
}
