/*
 * Sets up shared process state at startup: it installs the Bouncy Castle provider, creates the
 * Vault and the RoamingBackend, and refreshes the widget. Other code uses the executors and the
 * volatile status fields declared here. The static instance points at this object once onCreate
 * has run. Backend state changes reach state and message through the single tunnel object.
 */
package ru.syderix;

import android.app.Application;

import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.amnezia.awg.backend.RoamingBackend;
import org.amnezia.awg.backend.Tunnel;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class ChipApp extends Application {
    /**
     * A single thread, so tunnel tasks submitted here run one at a time, in order.
     */
    public final ScheduledExecutorService tunnelQueue = Executors.newSingleThreadScheduledExecutor();
    public final ExecutorService io = Executors.newFixedThreadPool(2);
    public final ExecutorService accessIo = Executors.newSingleThreadExecutor();
    public final ExecutorService speedIo = Executors.newSingleThreadExecutor();
    public Vault vault;
    public RoamingBackend backend;
    static ChipApp instance;
    /**
     * Volatile so that a write from one thread is visible to reads on any other thread.
     */
    public volatile Tunnel.State state = Tunnel.State.DOWN;
    public volatile boolean busy;
    public volatile boolean vpnHealthy;
    public volatile boolean connecting;
    public volatile String message = "VPN выключен";
    public volatile String traffic = "↓ 0 МБ    ↑ 0 МБ";
    public volatile AdminAccess admin;

    public final Tunnel tunnel = new Tunnel() {
        @Override public String getName() { return "SydeRix"; }
        @Override public void onStateChange(State newState) {
            state = newState;
            // Only DOWN resets the message; other states keep whatever text was last set.
            if (newState == State.DOWN) message = "VPN выключен";
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // addProvider returns -1 and does nothing if a provider named "BC" is already installed,
        // so any existing one is removed first to make this instance take effect.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
        vault = new Vault(this);
        backend = new RoamingBackend(this);
        VpnWidget.refresh(this, true);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels at or above TRIM_MEMORY_UI_HIDDEN mean the UI is no longer visible, so admin
        // access is closed then. The field itself is not cleared here.
        if (level >= TRIM_MEMORY_UI_HIDDEN && admin != null) admin.close();
    }
}
