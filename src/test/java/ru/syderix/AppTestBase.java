package ru.syderix;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would (WorkManager's start-up provider first) and resets library singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ChipApp app;

    @Before public void startApp() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.syderix.androidx-startup");
        app = ChipApp.instance;
    }

    @After public void resetSingletons() throws Exception {
        WorkManagerImpl.setDelegate(null);
        clear(AppInitializer.class, "sInstance", null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
