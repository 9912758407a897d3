// Stand-in for what the JVM host lacks of android.net.Network under Robolectric: name lookups and
// connections bound to a network use Android-only InetAddress and HTTP internals. Here they go
// through the host's own resolver and URL connections, as the one network this machine has.
package shadows;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowBoundNetwork extends ShadowNetwork {
    @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation protected SocketFactory getSocketFactory() {
        return SocketFactory.getDefault();
    }

    @Implementation protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection(Proxy.NO_PROXY);
    }
}
