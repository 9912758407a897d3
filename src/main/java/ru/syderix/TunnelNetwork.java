package ru.syderix;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.amnezia.awg.backend.RoamingBackend;

/**
 * Pick a concrete physical Network so the AmneziaWG socket cannot be pulled back
 * through another VPN that Android selects as the default route.
 */
final class TunnelNetwork {
	static Network physical(ConnectivityManager cm) {
		Network best = null; int score = -1;
		for (Network candidate : cm.getAllNetworks()) {
			NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
			if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
					|| !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
			// Validation, worth 100, outweighs any transport bonus. Ethernet scores 20, Wi-Fi 10,
			// anything else 0. So a validated cellular network (100) beats an unvalidated Ethernet
			// one (20).
			int value = (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 100 : 0)
				+ (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 20
					: caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 10 : 0);
			// On a tie the earlier candidate is kept. The result is null if no non-VPN network
			// with internet exists.
			if (value > score) { best = candidate; score = value; }
		}
		return best;
	}

	static void bind(RoamingBackend backend, Network network) throws Exception {
		backend.bindNetwork(network);
	}
}
