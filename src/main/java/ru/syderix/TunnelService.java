/*
 * Runs the VPN as a foreground service: a start command launches prepare on the control thread,
 * which loads the selected profile, refreshes and renews a managed lease when needed, then brings
 * up either an Xray transport or the AWG tunnel through tasks on app.tunnelQueue. Once up, poll
 * runs every second on that queue, re-checks the physical route, launches lease renewals on
 * control and reachability probes on probes, and publishes health, traffic and notification text
 * through fields of app. Each asynchronous step captures the operation counter as a token and
 * checks current(token) before acting, so the increment done by a stop or destroy makes older work
 * back out. Network callbacks are debounced into updateRoute, which resets timers and health on
 * any change and drives rebinding or transport restarts.
 */
package ru.syderix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.amnezia.awg.backend.BackendException;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.json.JSONObject;

public final class TunnelService extends Service {
    /**
     * Runs the blocking control work one task at a time: prepare, lease renewals and Xray
     * restarts; shut down in onDestroy.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * Separate from control so a probe of up to 5 s never delays a lease renewal.
     */
    private final ExecutorService probes = Executors.newSingleThreadExecutor();
    private final TunnelHealth health = new TunnelHealth();
    private final RoamingRecovery recovery = new RoamingRecovery();
    private ChipApp app;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ScheduledFuture<?> monitor;
    /**
     * Volatile because they are read and written from the main, control, probes and tunnelQueue
     * threads. desiredUp is the requested state; the three Busy flags keep at most one lease,
     * probe or Xray restart in flight.
     */
    private volatile boolean desiredUp, destroyed, leaseBusy, probeBusy, xrayActive, xrayRestartBusy, leaseUnavailable;
    /**
     * Incremented on each accepted start, each stop and on destroy; tasks compare it against their
     * captured token in current.
     */
    private volatile int operation;
    private volatile JSONObject managed;
    private volatile NetworkSession leaseSession, probeSession;
    private volatile ScheduledFuture<?> networkDebounce;
    private volatile String xrayConfig;
    private volatile Set<String> xrayExcluded = Collections.emptySet();
    /**
     * Times in SystemClock.elapsedRealtime milliseconds; setting nextLease or nextProbe to 0 makes
     * that job due on the next poll.
     */
    private volatile long leaseDeadline, nextLease, nextProbe;
    /**
     * previousRx and previousTx hold the totals of AWG transports that were recreated, xrayBaseRx
     * and xrayBaseTx those of Xray instances that were restarted; lastObservedRx is the highest
     * combined received count seen so far.
     */
    private long lastObservedRx, previousRx, previousTx, xrayBaseRx, xrayBaseTx;
    private long nextBind;
    /**
     * route is the last network signature, empty meaning none recorded yet; notified is the text
     * last posted, so the notification is only reposted when it changes.
     */
    private String route = "", notified = "";

    @Override public void onCreate() {
        super.onCreate();
        app = (ChipApp) getApplication();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn",
                "VPN-соединение", NotificationManager.IMPORTANCE_LOW));
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { networkEvent(); }
            @Override public void onLost(Network network) { networkEvent(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { networkEvent(); }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { networkEvent(); }
        };
        // Only non-VPN networks with internet are watched, so the tunnel's own network does not
        // fire these callbacks.
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback);
    }

    /**
     * Collapses bursts of callbacks into a single updateRoute 350 ms after the last one:
     * onAvailable then onLinkPropertiesChanged 100 ms later cancels the first schedule and runs
     * once 450 ms after the first event. The lock keeps the cancel-and-replace atomic across
     * callback threads.
     */
    private void networkEvent() {
        if (destroyed) return;
        synchronized (this) {
            if (networkDebounce != null) networkDebounce.cancel(false);
            networkDebounce = app.tunnelQueue.schedule(this::updateRoute, 350, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The content intent opens MainActivity; the action sends an intent with action "stop" back to
     * this service, which onStartCommand handles.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TunnelService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "vpn").setSmallIcon(R.drawable.ic_notification).setContentTitle("SydeRix")
                .setContentText(text).setOngoing(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Отключить", stop).build()).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Called first on every command, stop commands included, so the service is in the
        // foreground before any early return.
        startForeground(7, notification("Подготовка соединения…"));
        // A null intent is treated like an explicit stop.
        if (intent == null || "stop".equals(intent.getAction())) { stop(null); return START_NOT_STICKY; }
        // A second start while a connect or teardown is running, or while already up, is ignored;
        // stop leaves app.busy set until onDestroy clears it.
        if (app.busy || desiredUp) return START_NOT_STICKY;
        desiredUp = true;
        app.connecting = true;
        app.busy = true;
        app.vpnHealthy = false;
        VpnWidget.refresh(this, false);
        // The new token makes every task from an earlier start or stop stale.
        int token = ++operation;
        control.execute(() -> prepare(token));
        return START_NOT_STICKY;
    }

    private boolean current(int token) { return !destroyed && desiredUp && operation == token; }
    /**
     * Aborts the in-flight lease and probe sessions and marks the tunnel unhealthy; it does not
     * touch the tunnel itself.
     */
    private void cancelRequests() {
        NetworkSession lease = leaseSession;
        if (lease != null) lease.cancel();
        NetworkSession probe = probeSession;
        if (probe != null) probe.cancel();
        health.invalidate();
        app.vpnHealthy = false;
        VpnWidget.refresh(this, false);
    }

    /**
     * Runs on control. stage names the step that was in progress and is handed to fail for the
     * message shown to the user.
     */
    private void prepare(int token) {
        String stage = "PROFILE";
        try {
            JSONObject vault = app.vault.load();
            // A missing key or an out-of-range selected index throws here and ends in fail with
            // stage PROFILE.
            JSONObject profile = vault.getJSONArray("profiles").getJSONObject(vault.getInt("selected"));
            managed = profile.optJSONObject("managed");
            String currentServer = ServerCatalog.selected(app);
            String currentApi = ServerSettings.control().getString("api");
            boolean needsRefresh = ManagedProfileSelection.needsRefresh(profile, DeviceAccess.ALIAS,
                    currentServer, currentApi);
            // A managed block with an alias other than the service's or an invitation's is dropped,
            // and the profile is connected as unmanaged.
            if (managed != null && !DeviceAccess.ALIAS.equals(managed.optString("alias"))
                    && !managed.optString("alias").startsWith("syderix.device.")) managed = null;
            // When a refresh is needed, the device access is polled with a 12 s session, the vault
            // is reloaded, and the new managed block must match the current server id and api, or
            // the connect fails with ACCESS_REVOKED.
            if (needsRefresh) {
                stage = "ACCESS";
                app.message = "Обновляем подключение к серверу…";
                NetworkSession accessSession = new NetworkSession(12_000);
                // Published as leaseSession so a stop that arrives during the poll can cancel it
                // through cancelRequests.
                leaseSession = accessSession;
                try {
                    // If a stop already happened, the session is cancelled before use so the poll
                    // ends quickly instead of running to its deadline.
                    if (!current(token)) accessSession.cancel();
                    DeviceAccess.poll(app, false, ServerSettings.control(), accessSession);
                    if (!current(token)) return;
                    vault = app.vault.load();
                    profile = vault.getJSONArray("profiles").getJSONObject(vault.getInt("selected"));
                    managed = profile.optJSONObject("managed");
                    if (managed == null || !currentServer.equals(managed.optString("server_id"))
                            || !currentApi.equals(managed.optString("api")))
                        throw new EnrollmentClient.Failure("ACCESS_REVOKED");
                } finally {
                    leaseSession = null;
                }
            }
            if (!current(token)) return;
            if (managed != null) {
                stage = "ACCESS";
                app.message = "Проверяем доступ к серверу…";
                long now = SystemClock.elapsedRealtime();
                // renew returns the lease lifetime in seconds: a 120 s lease granted at now =
                // 1,000,000 gives a deadline of 1,120,000, and the next renewal is due 25 s later.
                leaseDeadline = renew(token) * 1000L + now;
                nextLease = now + 25_000L;
                leaseUnavailable = false;
            }
            if (!current(token)) return;
            Set<String> excluded = new HashSet<>(getSharedPreferences("ui", MODE_PRIVATE)
                    .getStringSet("excluded", Collections.emptySet()));
            // Packages that are no longer installed are removed, because getApplicationInfo throws
            // for them.
            excluded.removeIf(packageName -> {
                try { getPackageManager().getApplicationInfo(packageName, 0); return false; }
                catch (Exception missing) { return true; }
            });
            stage = "CONFIG";
            JSONObject transport = managed == null ? null : managed.optJSONObject("transport");
            if (transport != null && "xray".equals(transport.optString("protocol"))) {
                String xray = transport.optString("config");
                if (xray.isBlank()) throw new IOException("Xray-конфигурация не выдана сервером");
                // The raw config is kept in xrayConfig and the bypass settings are applied again
                // on every restart, so restarts use the bypass settings saved at that moment.
                String xrayRuntime = Bypass.apply(xray, Bypass.saved(this));
                app.tunnelQueue.execute(() -> {
                    if (!current(token)) return;
                    try {
                        app.message = "Запускаем Xray-транспорт…";
                        xrayConfig = xray;
                        xrayExcluded = new HashSet<>(excluded);
                        // A fresh Xray instance counts traffic from zero, so the restart bases are
                        // cleared.
                        xrayBaseRx = 0; xrayBaseTx = 0;
                        XrayBackend.start(this, xrayRuntime, excluded).get(45, TimeUnit.SECONDS);
                        xrayActive = true;
                        // The start can block. A stop that arrived meanwhile tears the running Xray
                        // down next, so nothing more is started or cleared here.
                        if (!current(token)) return;
                        app.state = Tunnel.State.UP;
                        // Clearing route makes the first updateRoute record the signature without
                        // counting it as a roam; zero timers make the first poll probe and rebind
                        // at once.
                        route = ""; health.invalidate(); nextProbe = 0; nextBind = 0;
                        if (monitor != null) monitor.cancel(false);
                        // Replaces any earlier monitor and polls every second with no initial
                        // delay.
                        monitor = app.tunnelQueue.scheduleWithFixedDelay(this::poll, 0, 1, TimeUnit.SECONDS);
                        app.busy = false;
                        app.connecting = false;
                        VpnWidget.refresh(this, false);
                    } catch (Exception exception) { fail(token, "XRAY", exception); }
                });
                return;
            }
            // The AWG config is parsed from the profile text with the app exclusions merged in by
            // ConfigImport.
            Config config = Config.parse(new BufferedReader(new StringReader(
                    ConfigImport.withExclusions(profile.getString("config"), excluded))));
            app.tunnelQueue.execute(() -> {
                if (!current(token)) return;
                try {
                    app.message = "Соединение с сервером…";
                    app.backend.setState(app.tunnel, Tunnel.State.UP, config);
                    if (!current(token)) return;
                    route = ""; health.invalidate(); nextProbe = 0; nextBind = 0;
                    if (monitor != null) monitor.cancel(false);
                    monitor = app.tunnelQueue.scheduleWithFixedDelay(this::poll, 0, 1, TimeUnit.SECONDS);
                    app.busy = false;
                    app.connecting = false;
                    VpnWidget.refresh(this, false);
                } catch (Exception exception) { fail(token, "TUNNEL", exception); }
            });
        } catch (Exception exception) { fail(token, stage, exception); }
    }

    /**
     * Errors from a stale token are dropped. Only the stage and the reason enum name or exception
     * class name are logged; a Failure shows its own message, other errors a text from
     * ConnectionFailure.
     */
    private void fail(int token, String stage, Exception error) {
        if (!current(token)) return;
        String reason = error instanceof BackendException ? ((BackendException) error).getReason().name() : error.getClass().getSimpleName();
        Log.w("SydeRixConnect", "stage=" + stage + " reason=" + reason);
        stop(error instanceof EnrollmentClient.Failure ? error.getMessage() : ConnectionFailure.describe(stage, error));
    }

    private void stop(String message) {
        desiredUp = false;
        // Invalidates every pending task, including a prepare that is still running.
        operation++;
        app.connecting = false;
        // Left true so starts are refused until onDestroy clears it after teardown.
        app.busy = true;
        cancelRequests();
        if (monitor != null) monitor.cancel(false);
        app.tunnelQueue.execute(() -> {
            try {
                // Xray is stopped with a 10 s limit; otherwise the AWG tunnel is set DOWN.
                if (xrayActive) { XrayBackend.stop(this).get(10, TimeUnit.SECONDS); xrayActive = false; app.state = Tunnel.State.DOWN; }
                else app.backend.setState(app.tunnel, Tunnel.State.DOWN, null);
            } catch (Exception error) { Log.w("SydeRixConnect", "Stop: " + error.getClass().getSimpleName()); }
            finally {
                app.message = message == null ? "VPN выключен" : message;
                // In finally so the service ends even if teardown threw.
                stopSelf();
            }
        });
    }

    /**
     * Runs the lease call synchronously with a 12 s session registered as leaseSession, so
     * cancelRequests and updateRoute can abort it.
     */
    private int renew(int token) throws Exception {
        NetworkSession session = new NetworkSession(12_000);
        leaseSession = session;
        try { if (!current(token)) session.cancel(); return EnrollmentClient.renew(managed, session); }
        finally { leaseSession = null; }
    }

    /**
     * Starts at most one renewal at a time, every 25 s. Revocation codes stop the VPN;
     * RATE_LIMITED waits a random 45 to 75 s; any other failure retries after 5 s and marks the
     * lease unavailable.
     */
    private void renewAsync(long now) {
        if (managed == null || leaseBusy || now < nextLease) return;
        leaseBusy = true;
        nextLease = now + 25_000;
        int token = operation;
        // Captures the health generation so a network change during the call can be detected
        // afterwards.
        long epoch = health.generation();
        control.execute(() -> {
            try {
                int ttl = renew(token);
                // A 90 s lease renewed at now = 500,000 sets the deadline to 590,000.
                if (current(token)) { leaseDeadline = SystemClock.elapsedRealtime() + ttl * 1000L; leaseUnavailable = false; }
            } catch (Exception error) {
                if (current(token)) {
                    if (error instanceof EnrollmentClient.Failure && Set.of(
                            "ACCESS_REVOKED", "DEVICE_PROOF_REJECTED").contains(((EnrollmentClient.Failure) error).code)) {
                        stop("Доступ к VPN отозван");
                        return;
                    }
                    boolean backedOff = error instanceof EnrollmentClient.Failure
                            && "RATE_LIMITED".equals(((EnrollmentClient.Failure) error).code);
                    leaseUnavailable = true;
                    nextLease = SystemClock.elapsedRealtime() + (backedOff
                            ? ThreadLocalRandom.current().nextLong(45_000, 75_001) : 5_000L);
                }
            } finally {
                leaseBusy = false;
                // If the network changed while the call ran, the backoff is discarded and renewal
                // is retried at once on the new path.
                if (epoch != health.generation()) nextLease = 0;
            }
        });
    }

    /**
     * Builds a signature from the physical network, its validated flag, addresses, routes and DNS
     * servers; any difference counts as a network change. Returns whether the signature changed.
     */
    private boolean updateRoute() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network active = TunnelNetwork.physical(manager);
        LinkProperties properties = active == null ? null : manager.getLinkProperties(active);
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        String signature = active == null ? "offline" : active + "/" + (capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                + "/" + (properties == null ? "" : properties.getLinkAddresses() + "/"
                + properties.getRoutes() + "/" + properties.getDnsServers());
        long now = SystemClock.elapsedRealtime();
        boolean changed = !signature.equals(route);
        if (changed) {
            // The very first signature, with route still empty, is not reported to recovery as a
            // roam.
            if (!route.isEmpty()) recovery.changed(now);
            route = signature;
            health.invalidate();
            nextLease = 0;
            nextProbe = 0;
            nextBind = 0;
        // Cancels sessions still running over the old path so their results are not taken for the
        // new one.
        if (xrayActive || app.state == Tunnel.State.UP) {
            NetworkSession probe = probeSession;
            if (probe != null) probe.cancel();
            NetworkSession lease = leaseSession;
            if (lease != null) lease.cancel();
            app.message = "Сеть изменилась · проверяем VPN-соединение…";
            }
        }
        // While the tunnel is unhealthy, rebind it to the physical network at most every 8 s.
        if (app.state == Tunnel.State.UP && !xrayActive && now >= nextBind && !health.healthy(now)) {
            // Example: an unhealthy tunnel seen at now = 20,000 is rebound then, and not again
            // before 28,000.
            nextBind = now + 8_000;
            try { TunnelNetwork.bind(app.backend, active); }
            catch (Exception error) { Log.w("SydeRixRoaming", "Rebind: " + error.getClass().getSimpleName()); }
        }
        // RoamingRecovery decides from the time, whether a physical network exists and the current
        // health; RecoveryDispatch turns that into an Xray restart, an AWG transport restart or no
        // action.
        boolean recoveryDue = app.state == Tunnel.State.UP && recovery.restart(
                now, active != null, health.healthy(now));
        RecoveryDispatch.Action recoveryAction = RecoveryDispatch.choose(
                app.state == Tunnel.State.UP, xrayActive, recoveryDue);
        if (recoveryAction == RecoveryDispatch.Action.XRAY_RESTART) {
            restartXray();
        } else if (recoveryAction == RecoveryDispatch.Action.AWG_RESTART) {
            try {
                // Read before the restart, because the recreated transport reports its own
                // counters.
                Statistics current = app.backend.getStatistics(app.tunnel);
                health.invalidate();
                NetworkSession probe = probeSession; if (probe != null) probe.cancel();
                app.backend.restartTransport(active);
                // The counters read before the restart are folded into previousRx and previousTx
                // once the transport is recreated. poll adds them to the live counters, so the
                // displayed totals carry on from the old transport.
                previousRx += current.totalRx(); previousTx += current.totalTx();
                // Probe and renew immediately over the new transport.
                nextProbe = 0; nextLease = 0;
                Log.i("SydeRixRoaming", "Transport recreated; VPN interface retained");
            } catch (Exception error) { Log.w("SydeRixRoaming", "Transport recovery: " + error.getClass().getSimpleName()); }
        }
        return changed;
    }

    /**
     * Restarts Xray with the config and exclusions it was started with. Start runs on control; the
     * result is applied on tunnelQueue, where a stop that arrived meanwhile stops the new instance
     * instead, and a start failure goes to fail.
     */
    private void restartXray() {
        if (xrayRestartBusy || !desiredUp || !xrayActive || xrayConfig == null) return;
        xrayRestartBusy = true;
        int token = operation;
        String restartConfig = xrayConfig;
        Set<String> restartExcluded = new HashSet<>(xrayExcluded);
        long[] counters = XrayBackend.traffic();
        // Folds the current counts into the bases before the new instance resets them: a base of
        // 5,000,000 with 3,000,000 counted gives 8,000,000.
        xrayBaseRx += counters[0]; xrayBaseTx += counters[1];
        health.invalidate(); nextProbe = 0;
        app.message = "Сеть изменилась · восстанавливаем VPN…";
        control.execute(() -> {
            try {
                String runtime = Bypass.apply(restartConfig, Bypass.saved(this));
                XrayBackend.start(this, runtime, restartExcluded).get(45, TimeUnit.SECONDS);
                app.tunnelQueue.execute(() -> {
                    if (current(token)) { xrayActive = true; app.state = Tunnel.State.UP;
                        health.invalidate(); nextProbe = 0; }
                    else XrayBackend.stop(this);
                });
            } catch (Exception error) {
                app.tunnelQueue.execute(() -> { if (current(token)) fail(token, "XRAY", error); });
            } finally { xrayRestartBusy = false; }
        });
    }

    /**
     * Runs at most one probe at a time, every 10 s, and 3 s after a failed one. With no physical
     * network nothing is probed; with no VPN network a failure is recorded at once.
     */
    private void probeAsync(long now) {
        if (probeBusy || now < nextProbe) return;
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (TunnelNetwork.physical(manager) == null) return;
        Network vpn = java.util.Arrays.stream(manager.getAllNetworks()).filter(network -> {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }).findFirst().orElse(null);
        if (vpn == null) { health.result(health.generation(), false, now); return; }
        // The result is reported with the generation captured here, so health can tell results
        // from before a network change.
        int token = operation; long epoch = health.generation();
        probeBusy = true; nextProbe = now + 10_000;
        probes.execute(() -> {
            boolean ok = false;
            try {
                // Reachability probe through the VPN network with one overall deadline.
                NetworkSession session = new NetworkSession(5_000);
                probeSession = session;
                if (!current(token) || epoch != health.generation()) session.cancel();
                // A fresh pool, emptied afterwards, keeps connections from being reused across
                // probes; sockets and DNS go through the VPN network.
                ConnectionPool disposablePool = new ConnectionPool();
                OkHttpClient client = NetworkSession.client(ServerSettings.control())
                        .newBuilder().connectionPool(disposablePool)
                        .socketFactory(vpn.getSocketFactory())
                        .dns(host -> BoundedDns.lookup(vpn, host)).build();
                try (Response response = session.execute(client,
                        new Request.Builder().url("https://probe.example/updates/latest.json")
                                .header("Cache-Control", "no-cache").build())) {
                    // Only status 200 counts as healthy; any exception leaves ok false.
                    ok = response.code() == 200;
                } finally { client.connectionPool().evictAll(); }
            } catch (Exception ignored) { }
            finally {
                if (current(token)) {
                    health.result(epoch, ok, SystemClock.elapsedRealtime());
                    if (!ok) nextProbe = SystemClock.elapsedRealtime() + 3_000;
                }
                probeSession = null; probeBusy = false;
            }
        });
    }

    /**
     * Runs every second on tunnelQueue. Any rise in combined received bytes counts as healthy
     * traffic between probes: previousRx 2,000,000 plus live 500,000 gives 2,500,000, which beats
     * a lastObservedRx of 2,400,000.
     */
    private void poll() {
        try {
            if (!desiredUp) return;
            // An AWG tunnel that the backend no longer reports UP is treated as gone and the
            // service stops.
            if (!xrayActive && app.backend.getState(app.tunnel) != Tunnel.State.UP) {
                stop(null);
                return;
            }
            updateRoute();
            long now = SystemClock.elapsedRealtime();
            renewAsync(now);
            probeAsync(now);
            long liveRx, liveTx;
            if (xrayActive) { long[] counters = XrayBackend.traffic();
                liveRx = xrayBaseRx + counters[0]; liveTx = xrayBaseTx + counters[1]; }
            else { Statistics stats = app.backend.getStatistics(app.tunnel);
                liveRx = stats.totalRx(); liveTx = stats.totalTx(); }
            long rx = previousRx + liveRx;
            long tx = previousTx + liveTx;
            if (rx > lastObservedRx) {
                lastObservedRx = rx;
                health.result(health.generation(), true, now);
            }
            // A lease that could not be renewed keeps the widget unhealthy even when traffic
            // flows.
            app.vpnHealthy = health.healthy(now) && !leaseUnavailable;
            VpnWidget.refresh(this, false);
            app.message = health.healthy(now)
                    ? "Защищено · сервер отвечает"
                    : "Туннель включён · ждём ответа сервера, проверяем интернет…";
            // The lease message overrides the health message and changes once leaseDeadline has
            // passed.
            if (leaseUnavailable) app.message = now >= leaseDeadline
                    ? "Связь прервана · ждём сеть и восстанавливаем VPN"
                    : "Восстанавливаем связь с сервером…";
            // Megabytes here are 1,000,000 bytes each.
            app.traffic = String.format(Locale.US, "↓ %.2f МБ    ↑ %.2f МБ", rx / 1_000_000.0, tx / 1_000_000.0);
            if (!notified.equals(app.message)) { notified = app.message; getSystemService(NotificationManager.class).notify(7, notification(notified)); }
        } catch (Exception error) { health.invalidate(); app.message = "Не удалось проверить состояние сервера"; }
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Invalidates all tokens, cancels sessions, the monitor and both executors, then tears the
     * tunnel down on tunnelQueue and clears app.busy there, so a new start is accepted only after
     * teardown.
     */
    @Override public void onDestroy() {
        destroyed = true; desiredUp = false; operation++; cancelRequests();
        if (networkCallback != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        if (monitor != null) monitor.cancel(false);
        control.shutdownNow(); probes.shutdownNow();
        app.tunnelQueue.execute(() -> {
            try { if (xrayActive) { XrayBackend.stop(this); xrayActive = false; app.state = Tunnel.State.DOWN; }
            else app.backend.setState(app.tunnel, Tunnel.State.DOWN, null); }
            catch (Exception ignored) { } finally { app.busy = false; app.connecting = false; VpnWidget.refresh(this, false); }
        });
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
}
