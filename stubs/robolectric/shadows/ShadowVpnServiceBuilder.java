// Stand-in for what the JVM host lacks of android.net.VpnService.Builder under Robolectric (String overloads use the
// Android-only InetAddress.parseNumericAddress, the app check and establish() need the system). Addresses go to the
// real InetAddress overloads, which check them as Android does; establish() gives a descriptor only when the VPN
// permission is granted. What the last established interface was given is readable by the static getters.
package shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static List<String> addresses = List.of(), routes = List.of(), dnsServers = List.of(), disallowed = List.of();
    @RealObject private VpnService.Builder builder;
    private final List<String> ownAddresses = new ArrayList<>(), ownRoutes = new ArrayList<>(),
            ownDns = new ArrayList<>(), ownDisallowed = new ArrayList<>();

    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) {
        builder.addAddress(numeric(address), prefixLength);
        ownAddresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) {
        builder.addRoute(numeric(address), prefixLength);
        ownRoutes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) {
        builder.addDnsServer(numeric(address));
        ownDns.add(address);
        return builder;
    }

    /** As on Android, a package that is not installed is refused. */
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        ownDisallowed.add(packageName);
        return builder;
    }

    /** A descriptor on a temporary file, or null while the app holds no VPN permission, as Android answers. */
    @Implementation protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        try {
            File file = File.createTempFile("tun", null);
            file.deleteOnExit();
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            addresses = List.copyOf(ownAddresses);
            routes = List.copyOf(ownRoutes);
            dnsServers = List.copyOf(ownDns);
            disallowed = List.copyOf(ownDisallowed);
            return tun;
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    public static List<String> addresses() { return addresses; }
    public static List<String> routes() { return routes; }
    public static List<String> dnsServers() { return dnsServers; }
    public static List<String> disallowedApplications() { return disallowed; }

    @Resetter public static void reset() { addresses = routes = dnsServers = disallowed = List.of(); }

    /** Like Android's InetAddress.parseNumericAddress: a literal only, never a name lookup. */
    private static InetAddress numeric(String text) {
        try {
            if (text.matches(OCTET + "(\\." + OCTET + "){3}")) return InetAddress.getByName(text);
            if (text.matches("[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*")) return InetAddress.getByName("[" + text + "]");
        } catch (UnknownHostException ignored) { }
        throw new IllegalArgumentException("Not a numeric address: " + text);
    }
}
