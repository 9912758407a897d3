/*
 * Robolectric tests of a fresh start: the main activity's visible texts, the widget's status, the
 * encrypted vault file and the device signing key. texts walks the view tree depth-first and
 * collects visible text, and other test classes reuse it to read the screen. The first test also
 * checks each field of R's nested classes against its resource entry name. The last test checks
 * that a signature from DeviceIdentity.sign verifies with the public key that
 * DeviceIdentity.create returns.
 */
package ru.syderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    /**
     * A view that is not VISIBLE is skipped together with all its children, and children are
     * visited in index order.
     */
    static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    @Test public void appStartsWithThreeTabsAndWidget() throws Exception {
        // The widget is placed first, so refresh has an id to update.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(VpnWidget.class, R.layout.vpn_widget);
        assertNotNull(app.backend);
        assertEquals("Сервис", app.vault.load().getJSONArray("profiles").getJSONObject(0).getString("name"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        // The collected list is the failure message, so a missing text shows what the screen did
        // hold.
        assertTrue(shown.toString(), shown.containsAll(List.of("VPN", "Устройство", "Пользователи", "SydeRix", "VPN выключен")));
        // force makes it draw even if the off state was already shown during start-up.
        VpnWidget.refresh(app, true);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("VPN выключен", ((TextView) view.findViewById(R.id.widget_status)).getText().toString());
        // Every id of the hand-written R resolves to the resource of that name.
        for (Class<?> type : R.class.getClasses())
            for (java.lang.reflect.Field field : type.getFields())
                assertEquals(field.getName(), app.getResources().getResourceEntryName(field.getInt(null)));
    }

    @Test public void vaultIsEncryptedAtRest() throws Exception {
        app.vault.save(new JSONObject().put("secret", "ключ-владельца"));
        byte[] stored = Files.readAllBytes(new File(app.getFilesDir(), "vault.bin").toPath());
        // ISO-8859-1 maps each byte to one char, so any bytes convert, and a plain-text key would
        // appear as its ASCII letters.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("secret"));
        // A new Vault instance reads the file, so the value comes back from disk through the
        // keystore key and not from memory.
        assertEquals("ключ-владельца", new Vault(app).load().getString("secret"));
    }

    @Test public void deviceSignatureVerifiesWithCreatedKey() throws Exception {
        String key = DeviceIdentity.create("test.identity");
        // Creating again under the same alias returns the same public key, not a new pair.
        assertEquals(key, DeviceIdentity.create("test.identity"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The returned string is the Base64 of an X.509-encoded EC public key.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        verifier.update("lease\nid\nnonce".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(DeviceIdentity.sign("test.identity", "lease\nid\nnonce"))));
    }
}
