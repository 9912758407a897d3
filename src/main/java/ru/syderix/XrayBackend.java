/*
 * Runs an Xray core inside an Android VpnService and lets callers start and stop it through
 * futures. start and stop send intents to ControllerService, whose onStartCommand tears down any
 * running core before acting and then resolves the oldest queued start future or the single stored
 * stop future. startRuntime strips the metrics and stats sections from the JSON config, builds the
 * tun interface, hands its descriptor to libXray and checks libXray's reply through nativeError.
 * traffic reports the bytes this app's uid has moved since the last start, using baselines that
 * startRuntime records.
 */
package ru.syderix;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONObject;

final class XrayBackend {
    private static final String TAG = "SydeRix/Xray";
    private static final String ACTION_START = "ru.syderix.XRAY_START";
    private static final String ACTION_STOP = "ru.syderix.XRAY_STOP";
    private static final String EXTRA_CONFIG = "config";
    private static final String EXTRA_PACKAGES = "packages";
    /**
     * Set to the service instance after a successful start and cleared by every stopRuntime.
     */
    private static volatile ControllerService service;
    /**
     * Per-uid byte counters captured at each start for traffic to subtract. Either can be negative
     * when TrafficStats has no data for the uid (UNSUPPORTED is -1), and traffic then reports zero
     * for that direction.
     */
    private static volatile long uidRxBase;
    private static volatile long uidTxBase;
    private XrayBackend() {}

    static CompletableFuture<Void> start(Context context, String configJson, Set<String> disallowed) {
        // Caps the config at 256 * 1024 = 262144 chars before it travels in an Intent extra. Null
        // or oversize input throws here, synchronously, instead of failing the returned future.
        if (configJson == null || configJson.length() > 256 * 1024) {
            throw new IllegalArgumentException("Некорректная Xray-конфигурация");
        }
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Start requests' futures are queued; the service completes the oldest once it has started
        // or failed, as it takes the start intents in order.
        ControllerService.pending.add(result);
        Intent intent = new Intent(context, ControllerService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CONFIG, configJson)
                .putExtra(EXTRA_PACKAGES, disallowed.toArray(new String[0]));
        context.startService(intent);
        return result;
    }

    static CompletableFuture<Void> stop(Context context) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Only the latest stop future is kept, and completeStop resolves whatever is stored when a
        // stop or destroy runs.
        ControllerService.pendingStop = result;
        context.startService(new Intent(context, ControllerService.class).setAction(ACTION_STOP));
        return result;
    }

    static long[] traffic() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // Example: a base of 1000 and a current value of 1500 gives 500 down. If the counter has
        // fallen below the base, max clamps the result to 0.
        long down = rx >= 0 && uidRxBase >= 0 ? Math.max(0, rx - uidRxBase) : 0;
        long up = tx >= 0 && uidTxBase >= 0 ? Math.max(0, tx - uidTxBase) : 0;
        return new long[]{down, up};
    }

    public static final class ControllerService extends VpnService {
        /**
         * Written on the caller's thread and drained on the service's main thread, so it is a
         * concurrent queue.
         */
        private static final Queue<CompletableFuture<Void>> pending = new ConcurrentLinkedQueue<>();
        private static volatile CompletableFuture<Void> pendingStop;
        private ParcelFileDescriptor tun;

        @Override
        public IBinder onBind(Intent intent) {
            return super.onBind(intent);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A null intent is handled like a stop, so a waiting stop future also resolves and the
            // service ends.
            if (intent == null || ACTION_STOP.equals(intent.getAction())) {
                stopRuntime();
                completeStop();
                stopSelf();
                return START_NOT_STICKY;
            }
            // Unknown actions return without touching any pending future.
            if (!ACTION_START.equals(intent.getAction())) return START_NOT_STICKY;
            try {
                // Tears down any running core and tun first, so a second start replaces the first.
                stopRuntime();
                startRuntime(intent.getStringExtra(EXTRA_CONFIG), intent.getStringArrayExtra(EXTRA_PACKAGES));
                service = this;
                complete(null);
            } catch (Exception error) {
                Log.w(TAG, "Xray start failed: " + error.getClass().getSimpleName(), error);
                // Cleans up a half-built tun and clears service before the queued future fails.
                stopRuntime();
                complete(error);
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        private void startRuntime(String configJson, String[] disallowedPackages) throws Exception {
            if (configJson == null || configJson.isBlank()) throw new IllegalArgumentException("Пустой Xray-конфиг");
            JSONObject config = new JSONObject(configJson);
            config.remove("metrics");
            config.remove("stats");
            // Baselines are taken at each start, so traffic counts only from this run.
            uidRxBase = TrafficStats.getUidRxBytes(Process.myUid());
            uidTxBase = TrafficStats.getUidTxBytes(Process.myUid());
            String runtimeConfig = config.toString();

            // Routes all IPv4 traffic (/0) and the 2000::/3 IPv6 range through the tun.
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("SydeRix Xray").setMtu(1500)
                    .addAddress("10.0.42.2", 30)
                    .addRoute("0.0.0.0", 0).addRoute("2000::", 3)
                    .addDnsServer("1.1.1.1").addDnsServer("8.8.8.8");
            if (disallowedPackages != null) {
                for (String packageName : disallowedPackages) {
                    // Skips null entries and the app's own package. For a name that is not
                    // installed the builder throws, and that error fails the start as an
                    // IllegalArgumentException.
                    if (packageName != null && !packageName.equals(getPackageName())) {
                        try { builder.addDisallowedApplication(packageName); }
                        catch (Exception error) {
                            throw new IllegalArgumentException("Некорректное исключение приложения", error);
                        }
                    }
                }
            }
            DialerController protector = new DialerController() {
                // VpnService.protect lets a socket that libXray opens bypass the tun, so the
                // core's own traffic does not loop back into it. The long descriptor is narrowed
                // to int.
                @Override public boolean protectFd(long fd) { return protect((int) fd); }
            };
            // Registered before establish and the run, so sockets opened during DNS setup and by
            // the core are already protected.
            LibXray.registerDialerController(protector);
            LibXray.registerListenerController(protector);
            LibXray.initDns(protector, "8.8.8.8:53");
            tun = builder.establish();
            // establish returns null when the app is not prepared for VPN use or its permission
            // was revoked.
            if (tun == null) throw new IllegalStateException("VPN permission not granted");

            // After detachFd, closing tun no longer closes this descriptor, so its lifetime rests
            // with libXray.
            int fd = tun.detachFd();
            LibXray.setTunFd(fd);
            String response = LibXray.runXrayFromJSON(
                    LibXray.newXrayRunFromJSONRequest("", "", runtimeConfig));
            String error = nativeError(response);
            if (error != null && !error.isBlank()) {
                Log.w(TAG, "Xray rejected configuration: " + error);
                throw new IllegalStateException("Xray rejected configuration");
            }
        }

        /**
         * Native errors are only logged, so teardown always goes on to close tun and clear
         * service. It is safe to call when nothing is running.
         */
        private void stopRuntime() {
            try {
                String response = LibXray.stopXray();
                String error = nativeError(response);
                if (error != null && !error.isBlank()) Log.w(TAG, "Xray stop reported an error");
            } catch (Exception error) {
                Log.w(TAG, "Xray stop failed");
            }
            if (tun != null) try { tun.close(); } catch (Exception ignored) {}
            tun = null;
            service = null;
        }

        /**
         * A reply is Base64 of a JSON object. The method returns null for an empty reply or
         * success true. For success false it returns the error text, or a default if that is
         * absent, and it returns a fixed message if decoding fails.
         */
        private static String nativeError(String response) {
            if (response == null || response.isBlank()) return null;
            try {
                JSONObject result = new JSONObject(new String(Base64.decode(response, Base64.DEFAULT), StandardCharsets.UTF_8));
                return result.optBoolean("success", false)
                        ? null : result.optString("error", "libXray operation failed");
            } catch (Exception error) {
                return "Invalid libXray response";
            }
        }

        /**
         * Like nativeError, but throws on an empty or unsuccessful reply and returns the data
         * field, which is an empty string when absent.
         */
        private static String nativeData(String response) throws Exception {
            if (response == null || response.isBlank()) throw new IllegalStateException("Empty libXray response");
            JSONObject result = new JSONObject(new String(Base64.decode(response, Base64.DEFAULT), StandardCharsets.UTF_8));
            if (!result.optBoolean("success", false))
                throw new IllegalStateException(result.optString("error", "libXray operation failed"));
            return result.optString("data", "");
        }

        private static void complete(Exception error) {
            // The future is taken off the queue before completing, so each is resolved at most once.
            CompletableFuture<Void> result = pending.poll();
            if (result == null) return;
            if (error == null) result.complete(null); else result.completeExceptionally(error);
        }

        private static void completeStop() {
            // Reads and then clears the field, so the future resolves once even though
            // onStartCommand and onDestroy both call this.
            CompletableFuture<Void> result = pendingStop;
            pendingStop = null;
            if (result != null) result.complete(null);
        }

        /**
         * Repeats the teardown when the system destroys the service, so stop waiters still
         * resolve.
         */
        @Override public void onDestroy() { stopRuntime(); completeStop(); super.onDestroy(); }
    }
}
