// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: the tunnel engine.
// Keeps each tunnel's state and config and checks the VPN permission as the engine does; moves no packets.
package org.amnezia.awg.backend;

import android.content.Context;
import android.net.Network;
import android.net.VpnService;

import java.util.HashMap;
import java.util.Map;

import org.amnezia.awg.backend.BackendException.Reason;
import org.amnezia.awg.backend.Tunnel.State;
import org.amnezia.awg.config.Config;

public final class RoamingBackend {
    private final Context context;
    private final Map<Tunnel, State> states = new HashMap<>();
    private final Map<Tunnel, Config> configs = new HashMap<>();
    private volatile Network network;

    public RoamingBackend(Context context) { this.context = context; }

    public synchronized State setState(Tunnel tunnel, State state, Config config) throws Exception {
        State current = getState(tunnel);
        if (state == State.TOGGLE) state = current == State.UP ? State.DOWN : State.UP;
        if (state == State.UP) {
            if (config == null) throw new BackendException(Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(Reason.VPN_NOT_AUTHORIZED);
            configs.put(tunnel, config);
        }
        if (state != current) {
            states.put(tunnel, state);
            tunnel.onStateChange(state);
        }
        return state;
    }

    public synchronized State getState(Tunnel tunnel) { return states.getOrDefault(tunnel, State.DOWN); }

    /** No packets move through the stand-in, so the counters stay at zero. */
    public Statistics getStatistics(Tunnel tunnel) { return new Statistics(0, 0); }

    public void bindNetwork(Network network) { this.network = network; }

    /** Recreates the transport on the given network; only a tunnel that is up has one. */
    public synchronized void restartTransport(Network network) throws Exception {
        if (!states.containsValue(State.UP)) throw new BackendException(Reason.TUNNEL_NOT_UP);
        this.network = network;
    }

    /** For tests: the last config the tunnel was brought up with. */
    public synchronized Config getConfig(Tunnel tunnel) { return configs.get(tunnel); }

    /** For tests: the network the transport was last bound or restarted on. */
    public Network getNetwork() { return network; }
}
