package ru.syderix;

import android.net.ConnectivityManager;
import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/** Update downloads go over the physical network, so they work while another VPN is broken. */
final class UpdateNetwork {
    static URLConnection open(URL url) throws IOException {
        ChipApp app = ChipApp.instance;
        Network physical = app == null ? null
                : TunnelNetwork.physical(app.getSystemService(ConnectivityManager.class));
        return physical != null ? physical.openConnection(url) : url.openConnection(Proxy.NO_PROXY);
    }

    private UpdateNetwork() {}
}
