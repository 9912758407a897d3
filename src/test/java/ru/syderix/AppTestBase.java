/*
 * Base for Robolectric tests. Before each test it starts the app through the androidx start-up
 * provider and keeps the resulting ChipApp instance for subclasses. It also marks the active
 * network as Wi-Fi with internet and not-VPN capabilities. After each test it clears WorkManager,
 * the constraint trackers, AppInitializer and FileProvider's path cache. These are static, so
 * without the reset they would carry one test's application into the next.
 */
package ru.syderix;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the app as Android would (WorkManager's start-up provider first) and resets library singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ChipApp app;

    /** Where the stand-ins keep their generated files (target/stubs). */
    protected static final File STUBS = new File(System.getProperty("stubs", "target/stubs"));

    @Before public void startApp() throws Exception {
        // ChipApp.instance is read only after this provider setup has run.
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.syderix.androidx-startup");
        app = ChipApp.instance;
        // A phone has a physical network with internet; Robolectric's Wi-Fi network lacks the capability.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Together with INTERNET this describes a non-VPN network that reaches the internet.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @After public void resetSingletons() throws Exception {
        WorkManagerImpl.setDelegate(null);
        // Both the delegate and the default instance are cleared, so the next test's start builds
        // a new WorkManager.
        clear(WorkManagerImpl.class, "sDefaultInstance", null);
        Trackers.setInstance(null);
        clear(AppInitializer.class, "sInstance", null);
        // FileProvider keeps a static map from authority to path strategy, and emptying it stops
        // the next test from reusing strategies built for this test's context.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Sets a static field by name even when it is private; every caller here passes null.
     */
    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
