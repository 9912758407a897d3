// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: the wg-quick style
// config parser with AmneziaWG's obfuscation keys. Keeps only what the app and its tests read.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;

public final class Config {
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";
    private static final Pattern ENDPOINT = Pattern.compile("(?:\\[([^\\]]+)]|([^:\\[\\]]+)):(\\d{1,5})");
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) { this.iface = iface; this.peers = peers; }

    public Interface getInterface() { return iface; }
    public List<Peer> getPeers() { return Collections.unmodifiableList(peers); }

    /** Reads exactly one [Interface] and at least one [Peer]; anything malformed throws. */
    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Interface iface = null;
        List<Peer> peers = new ArrayList<>();
        Object section = null;
        for (String line; (line = reader.readLine()) != null; ) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null) throw new BadConfigException("More than one [Interface]");
                section = iface = new Interface();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                Peer peer = new Peer();
                peers.add(peer);
                section = peer;
            } else {
                int equals = line.indexOf('=');
                if (section == null || equals <= 0) throw new BadConfigException("Line outside a Key = Value section entry");
                String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(equals + 1).trim();
                if (value.isEmpty()) throw new BadConfigException("Empty value for " + key);
                if (section instanceof Interface) ((Interface) section).set(key, value); else ((Peer) section).set(key, value);
            }
        }
        if (iface == null || iface.keyPair == null) throw new BadConfigException("[Interface] with PrivateKey required");
        if (!iface.excluded.isEmpty() && !iface.included.isEmpty())
            throw new BadConfigException("ExcludedApplications and IncludedApplications together");
        // The library accepts a config with no [Peer], but this stub rejects it.
        if (peers.isEmpty()) throw new BadConfigException("[Peer] required");
        for (Peer peer : peers) if (peer.publicKey == null) throw new BadConfigException("[Peer] without PublicKey");
        return new Config(iface, peers);
    }

    public static final class Interface {
        private KeyPair keyPair;
        private final List<String> addresses = new ArrayList<>(), dns = new ArrayList<>();
        private final Set<String> excluded = new LinkedHashSet<>(), included = new LinkedHashSet<>();

        private void set(String key, String value) throws BadConfigException {
            switch (key) {
                case "privatekey": keyPair = new KeyPair(key(value)); break;
                case "address": for (String item : list(value)) addresses.add(network(item)); break;
                case "dns": for (String item : list(value)) { host(item); dns.add(item); } break;
                case "listenport": number(value, 0, 65535); break;
                case "mtu": number(value, 1, 65535); break;
                case "excludedapplications": excluded.addAll(packages(value)); break;
                case "includedapplications": included.addAll(packages(value)); break;
                case "jc": case "jmin": case "jmax": case "s1": case "s2": number(value, 0, 65535); break;
                case "h1": case "h2": case "h3": case "h4": number(value, 0, 0xFFFFFFFFL); break;
                default: throw new BadConfigException("Unknown [Interface] key " + key);
            }
        }

        public KeyPair getKeyPair() { return keyPair; }
        public List<String> getAddresses() { return Collections.unmodifiableList(addresses); }
        public List<String> getDnsServers() { return Collections.unmodifiableList(dns); }
        public Set<String> getExcludedApplications() { return Collections.unmodifiableSet(excluded); }
        public Set<String> getIncludedApplications() { return Collections.unmodifiableSet(included); }
    }

    public static final class Peer {
        private Key publicKey;
        private String endpoint;
        private final List<String> allowedIps = new ArrayList<>();

        private void set(String key, String value) throws BadConfigException {
            switch (key) {
                case "publickey": publicKey = key(value); break;
                // The preshared key is checked and then dropped, as is PersistentKeepalive below,
                // unlike the library's Peer, which keeps both.
                case "presharedkey": key(value); break;
                case "allowedips": for (String item : list(value)) allowedIps.add(network(item)); break;
                case "endpoint": endpoint = endpoint(value); break;
                case "persistentkeepalive": number(value, 0, 65535); break;
                default: throw new BadConfigException("Unknown [Peer] key " + key);
            }
        }

        public Key getPublicKey() { return publicKey; }
        /** host:port or [v6]:port as written, or null. */
        public String getEndpoint() { return endpoint; }
        public List<String> getAllowedIps() { return Collections.unmodifiableList(allowedIps); }
    }

    private static Key key(String value) throws BadConfigException {
        try { return Key.fromBase64(value); }
        catch (IllegalArgumentException error) { throw new BadConfigException("Key is not Base64 of 32 bytes"); }
    }

    private static long number(String value, long min, long max) throws BadConfigException {
        long number = value.matches("\\d{1,10}") ? Long.parseLong(value) : -1;
        if (number < min || number > max) throw new BadConfigException("Number out of range");
        return number;
    }

    private static List<String> list(String value) throws BadConfigException {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",", -1)) {
            if (item.isBlank()) throw new BadConfigException("Empty list item");
            items.add(item.trim());
        }
        return items;
    }

    private static Set<String> packages(String value) throws BadConfigException {
        List<String> names = list(value);
        for (String name : names)
            if (!name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")) throw new BadConfigException("Bad package name");
        return new LinkedHashSet<>(names);
    }

    /** Checks a numeric IPv4 or IPv6 address (never a name lookup) and returns its bit length. */
    private static int address(String text) throws BadConfigException {
        String octet = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
        if (text.matches(octet + "(\\." + octet + "){3}")) return 32;
        // In brackets and with a colon, Java parses an IPv6 literal or fails; it does not resolve.
        if (text.indexOf(':') >= 0 && text.matches("[0-9A-Fa-f:.]+")) {
            try { InetAddress.getByName("[" + text + "]"); return 128; } catch (UnknownHostException ignored) { }
        }
        throw new BadConfigException("Bad IP address");
    }

    private static String network(String text) throws BadConfigException {
        int slash = text.indexOf('/');
        int bits = address(slash < 0 ? text : text.substring(0, slash));
        if (slash >= 0) number(text.substring(slash + 1), 0, bits);
        return text;
    }

    private static void host(String text) throws BadConfigException {
        if (text.indexOf(':') >= 0 || text.matches("[\\d.]+")) address(text);
        else if (!text.matches(LABEL + "(\\." + LABEL + ")*")) throw new BadConfigException("Bad host name");
    }

    private static String endpoint(String text) throws BadConfigException {
        Matcher matcher = ENDPOINT.matcher(text);
        if (!matcher.matches()) throw new BadConfigException("Endpoint must be host:port or [v6]:port");
        number(matcher.group(3), 1, 65535);
        if (matcher.group(1) != null && matcher.group(1).indexOf(':') < 0) throw new BadConfigException("Bad IPv6 endpoint");
        host(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        return text;
    }
}
