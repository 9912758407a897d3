/*
 * Normalises the name, then answers from the FALLBACKS map if it has the name. Otherwise it runs
 * the blocking lookup on the resolver pool and waits at most TIMEOUT_MS. A timeout, rejection or
 * lookup error is turned into an UnknownHostException, unless FALLBACKS has the name.
 */
package ru.syderix;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Resolves host names on a small daemon pool with a bounded wait. */
final class BoundedDns {
    private static final long TIMEOUT_MS = 2500;
    /** Fixed addresses for known hosts, answered without a DNS query; none is known, so names resolve normally. */
    private static final Map<String, byte[]> FALLBACKS = Map.of();
    /**
     * Core size 0 with a SynchronousQueue means nothing is queued: a third lookup while two are
     * running is rejected, and that rejection is caught below. Idle threads end after 30 seconds.
     */
    private static final ThreadPoolExecutor resolver = new ThreadPoolExecutor(
            0, 2, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "SydeRix-DNS");
                thread.setDaemon(true);
                return thread;
            });

    static List<InetAddress> lookup(Network network, String host) throws UnknownHostException {
        // The lower-cased name without a trailing dot is only a map key; the lookup itself uses
        // host as given.
        String name = host.toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
        byte[] literal = FALLBACKS.get(name);
        if (literal != null) return List.of(InetAddress.getByAddress(host, literal));
        Future<InetAddress[]> task = null;
        try {
            task = resolver.submit(() -> network == null
                    ? InetAddress.getAllByName(host) : network.getAllByName(host));
            return Arrays.asList(task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        } catch (Exception error) {
            // Restores the interrupt flag that get cleared when throwing.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            byte[] fallback = FALLBACKS.get(name);
            if (fallback == null) {
                UnknownHostException failure = new UnknownHostException("DNS lookup unavailable");
                failure.initCause(error);
                throw failure;
            }
            return List.of(InetAddress.getByAddress(host, fallback));
        } finally {
            // On timeout the worker is interrupted; a lookup that ignores the interrupt keeps one
            // of the two threads until it returns.
            if (task != null && !task.isDone()) task.cancel(true);
        }
    }
}
