package ru.syderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    @Test public void appStartsWithThreeTabs() throws Exception {
        assertNotNull(app.vault);
        assertNotNull(app.backend);
        assertEquals("Сервис", app.vault.load().getJSONArray("profiles").getJSONObject(0).getString("name"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("VPN", "Устройство", "Пользователи", "SydeRix", "VPN выключен")));
    }
}
