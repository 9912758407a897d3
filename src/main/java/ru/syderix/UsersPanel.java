/*
 * Builds the Android screen on which the owner manages VPN users on their own server. It restores
 * or sets up owner SSH access, lists users, creates single-device invitations shown as QR codes,
 * and revokes users. Server calls run on the app.io executor, and their results come back through
 * runOnUiThread into render, which rebuilds the user cards. The volatile busy flag keeps
 * operations from overlapping: it is set on the UI thread before work is submitted and cleared in
 * the background finally blocks. The vault keys admin_server, invite_attempts and issued_invites
 * are changed inside synchronized(app.vault), and a main-looper handler refreshes the list every
 * 15 seconds while the panel is visible.
 */
package ru.syderix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsersPanel extends LinearLayout {
    private final MainActivity activity;
    private final ChipApp app;
    /**
     * Shared status line that shows the server address and refresh time, refresh errors, and
     * owner-access messages.
     */
    private final TextView serverStatus;
    /**
     * Holds the user cards; render clears it and rebuilds it from each listing.
     */
    private final LinearLayout rows;
    private final EditText name;
    /**
     * Main-looper handler that drives the periodic update runnable, so every refresh starts on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by show and cleared by pause; once it is false, the update runnable stops rescheduling
     * itself.
     */
    private boolean visible;
    /**
     * Volatile because background tasks clear it in their finally blocks while the UI thread reads
     * it before starting another server operation.
     */
    private volatile boolean busy;
    /**
     * PEM text of the owner's private key, taken from acceptKey or from a legacy vault entry; it
     * is reset to empty when the login dialog is cancelled or a connection succeeds.
     */
    private String chosenKey = "";
    /**
     * Label inside the most recently built login dialog; it stays null until login has run once,
     * so acceptKey checks it before writing.
     */
    private TextView keyStatus;
    /**
     * Last listing passed to render; it is set to null when owner access is forgotten.
     */
    private JSONObject serverMeta;

    /**
     * Lays out the static controls from top to bottom; the user cards container is added below the
     * create and refresh buttons and the explanatory text.
     */
    public UsersPanel(MainActivity activity) {
        super(activity);
        this.activity = activity;
        app = (ChipApp) activity.getApplication();
        setOrientation(VERTICAL);
        setPadding(dp(24), dp(20), dp(24), dp(30));
        setBackgroundColor(0xFF0B1018);
        add(text("Пользователи", 28, 0xFFEEF5F8));
        add(text("Один QR · одно устройство", 15, 0xFF64E5C0));
        serverStatus = text("Добавьте сервер один раз на вкладке VPN", 14, 0xFF95A6BA);
        add(serverStatus);
        rows = new LinearLayout(activity);
        rows.setOrientation(VERTICAL);
        name = new EditText(activity);
        name.setTextColor(Color.WHITE);
        name.setHintTextColor(0xFF95A6BA);
        name.setHint("Название пользователя, например тест-1");
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        add(name);
        add(button("Подключить пользователя", this::create));
        add(button("Обновить список", this::refresh));
        add(text("Удаление отзывает доступ на сервере. Трафик хранится за всё время, включая предыдущие подключения.",
                13, 0xFF95A6BA));
        add(rows);
        add(button("Настройки владельца", this::login));
        add(button("Забыть доступ владельца", () -> new AlertDialog.Builder(activity)
                .setTitle("Забыть доступ на этом телефоне?")
                .setMessage("Пользователи сохранят VPN-доступ. Для дальнейшего управления потребуется снова выбрать SSH-ключ.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Забыть", (dialog, which) -> {
                    // Checked again at confirm time, because an operation may have started while
                    // the dialog was open.
                    if (busy) {
                        info("Дождитесь завершения операции.");
                        return;
                    }
                    try {
                        // Clears the cached listing and the cards together, so nothing from the
                        // forgotten access stays on screen.
                        AdminAccess.forget(activity); serverMeta = null; rows.removeAllViews(); serverStatus.setText("Доступ владельца удалён с телефона");
                    } catch (Exception error) {
                        info("Не удалось удалить доступ");
                    }
                }).show()));
    }

    /**
     * Converts dp to pixels with the display density and rounds the result; for example, 14 dp at
     * density 2.75 gives 38.5, which rounds to 39 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The size is given in sp, because setTextSize with one argument uses scaled pixels.
     */
    TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Every top-level child is full width with a 14 dp top margin, which gives the panel its
     * vertical spacing.
     */
    private void add(View view) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(14);
        addView(view, params);
    }

    /**
     * Builds a rounded dark button with a minimum height of 50 dp; the action runs on the UI
     * thread when the button is clicked.
     */
    Button button(String caption, Runnable action) {
        Button button = new Button(activity);
        button.setText(caption);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF243448);
        drawable.setCornerRadius(dp(14));
        button.setBackground(drawable);
        button.setMinHeight(dp(50));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void info(String message) { activity.showInfo(message); }

    /**
     * Removes any pending update before posting, so repeated show calls never stack several
     * 15-second loops; the post runs the first update on the next pass of the main loop.
     */
    public void show() {
        visible = true;
        handler.removeCallbacks(update);
        handler.post(update);
    }

    /**
     * Removes the pending update as well as clearing visible, so no refresh starts while the panel
     * is hidden.
     */
    public void pause() {
        visible = false;
        handler.removeCallbacks(update);
    }

    /**
     * Reads the picked document with ConfigImport.read and rejects any text without a "PRIVATE
     * KEY" marker by throwing into the catch, which shows the hint; a rejected or unreadable file
     * leaves the previous chosenKey unchanged.
     */
    public void acceptKey(Uri uri) {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            String value = ConfigImport.read(input);
            if (!value.contains("PRIVATE KEY")) throw new IOException();
            chosenKey = value;
            if (keyStatus != null) keyStatus.setText("SSH-ключ выбран");
        } catch (Exception error) {
            info("Выберите приватный SSH-ключ OpenSSH или PEM.");
        }
    }

    /**
     * Reuses app.admin when it is still available and otherwise tries AdminAccess.restore; it
     * returns true only when the resulting access is non-null and available, and any exception is
     * reported on the status line as false.
     */
    private boolean restoreOwner() {
        try {
            if (app.admin == null || !app.admin.available()) app.admin = AdminAccess.restore(activity);
            return app.admin != null && app.admin.available();
        } catch (Exception ignored) {
            serverStatus.setText("Не удалось открыть сохранённый доступ владельца");
            return false;
        }
    }

    /**
     * Shared precondition for refresh, create and revoke: no operation is in flight and owner
     * access can be restored.
     */
    private boolean ready() {
        if (busy) { info("Дождитесь завершения операции."); return false; }
        if (!restoreOwner()) {
            info("Сначала добавьте свой сервер на вкладке VPN или один раз укажите доступ в настройках владельца. " +
                    "Клиентский VPN-конфиг не даёт прав создавать пользователей.");
            return false;
        }
        return true;
    }

    /**
     * Adds a small label and then a single-line edit box to parent in that order, and returns the
     * edit box so the caller can read it later.
     */
    EditText field(LinearLayout parent, String label, String value, int type) {
        parent.addView(text(label, 12, 0xFF95A6BA));
        EditText edit = new EditText(activity);
        edit.setTextColor(Color.WHITE);
        edit.setSingleLine(true);
        edit.setInputType(type);
        edit.setText(value);
        parent.addView(edit);
        return edit;
    }

    /**
     * Prefills the owner form from the vault: admin_server supplies the server first, and a legacy
     * owner_access entry then overrides it along with the key and the key password. If the vault
     * cannot be read, the defaults are used: port 22, user root, container syderix-awg and API
     * port 9443.
     */
    private void login() {
        if (busy) return;
        // Clears any key picked for an earlier dialog, so only a legacy vault entry or a fresh
        // pick can fill it.
        chosenKey = "";
        JSONObject current = new JSONObject();
        String currentPassword = "";
        try {
            JSONObject vault = app.vault.load();
            JSONObject saved = vault.optJSONObject("admin_server");
            if (saved != null) current = saved;
            JSONObject legacyOwner = vault.optJSONObject("owner_access");
            // getJSONObject and getString throw when a field is missing, which ends the prefill in
            // the ignored catch and keeps whatever values were already assigned.
            if (legacyOwner != null) {
                current = legacyOwner.getJSONObject("server");
                chosenKey = legacyOwner.getString("key");
                currentPassword = legacyOwner.optString("password");
            }
        } catch (Exception ignored) {}
        LinearLayout form = new LinearLayout(activity);
        form.setPadding(dp(20), dp(10), dp(20), dp(10));
        form.setOrientation(VERTICAL);
        EditText host = field(form, "Адрес сервера", current.optString("host", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText port = field(form, "SSH-порт", current.optString("port", "22"), InputType.TYPE_CLASS_NUMBER);
        EditText login = field(form, "SSH-логин", current.optString("user", "root"), InputType.TYPE_CLASS_TEXT);
        EditText password = field(form, "Пароль ключа (если есть)", currentPassword,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keyStatus = text(chosenKey.isEmpty() ? "Выберите приватный SSH-ключ" : "Используется сохранённый ключ владельца", 13, 0xFF95A6BA);
        form.addView(keyStatus);
        form.addView(button("Файл SSH-ключа", () -> activity.pickDocument(MainActivity.OWNER_KEY, "*/*")));
        EditText container = field(form, "Контейнер VPN", current.optString("container", "syderix-awg"),
                InputType.TYPE_CLASS_TEXT);
        EditText apiPort = field(form, "HTTPS-порт SydeRix", current.optString("api_port", "9443"), InputType.TYPE_CLASS_NUMBER);
        CheckBox installService = new CheckBox(activity);
        installService.setText("Установить / обновить службу пользователей");
        installService.setTextColor(Color.WHITE);
        // Service installation is offered by default unless the saved server records that the
        // control service was already installed.
        installService.setChecked(!current.optBoolean("control_installed", false));
        form.addView(installService);
        form.addView(text("Однократная настройка владельца. Доступ сохраняется зашифрованным на этом телефоне. После настройки достаточно имени пользователя. HTTPS-порт нужно разрешить в панели хостинга.", 13, 0xFF95A6BA));
        ScrollView scroll = new ScrollView(activity); scroll.addView(form);
        // The positive button gets a null listener here and its real handler in onShow, so a
        // validation failure does not dismiss the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Управление SydeRix").setView(scroll)
                .setNegativeButton("Отмена", (d, which) -> { chosenKey = ""; password.setText(""); })
                .setPositiveButton("Подключить", null).create();
        // Back-press or outside-touch cancellation wipes the key and the typed password, just as
        // the negative button does.
        dialog.setOnCancelListener(d -> { chosenKey = ""; password.setText(""); });
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            if (chosenKey.isEmpty()) { info("Выберите файл SSH-ключа."); return; }
            try {
                int sshPort = Integer.parseInt(port.getText().toString());
                int controlPort = Integer.parseInt(apiPort.getText().toString());
                // SSH must be 1 to 65535 and the HTTPS control port 1024 to 65535; for example, an
                // API port of 443 is rejected. Parse errors and out-of-range values share the same
                // message through the catch below.
                if (sshPort < 1 || sshPort > 65535 || controlPort < 1024 || controlPort > 65535) throw new NumberFormatException();
                JSONObject server = new JSONObject().put("host", host.getText().toString().trim())
                        .put("port", sshPort).put("user", login.getText().toString().trim())
                        .put("container", container.getText().toString().trim()).put("api_port", controlPort);
                Runnable connect = () -> connect(dialog, server, password, installService.isChecked());
                // Server setup needs a second confirmation that names the host and port; without
                // setup, the connection starts at once.
                if (installService.isChecked()) {
                    new AlertDialog.Builder(activity).setTitle("Настроить пользователей на сервере?")
                            .setMessage(server.getString("host") + "\nБудут установлены служба SydeRix, отдельный системный пользователь, TLS-сертификат и база пользователей. HTTPS-порт: " + controlPort + ". Существующие VPN-профили сохраняются.")
                            .setNegativeButton("Отмена", null).setPositiveButton("Настроить", (d, w) -> connect.run()).show();
                } else connect.run();
            } catch (Exception ignored) { info("Проверьте адрес и номера портов."); }
        }));
        dialog.show();
    }

    /**
     * Locks the dialog, then on app.io optionally installs the service and lists users to prove
     * the access works. On success it saves the server with control_installed set to true,
     * remembers the access, and replaces app.admin. An unknown host key leads to the trust dialog,
     * and the owner must then press connect again.
     */
    private void connect(AlertDialog dialog, JSONObject server, EditText password, boolean install) {
        if (busy) return;
        busy = true;
        AdminAccess access = new AdminAccess(server, chosenKey, password.getText().toString().toCharArray());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false); dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Подключение…");
        app.io.execute(() -> {
            boolean transfer = false;
            try {
                if (install) access.setup(activity, server.getInt("api_port"));
                JSONObject loaded = access.list(activity);
                synchronized (app.vault) {
                    JSONObject data = app.vault.load();
                    // put changes the server object itself, so the stored entry and the access
                    // share the control_installed flag.
                    data.put("admin_server", server.put("control_installed", true));
                    app.vault.save(data);
                }
                access.remember(activity);
                if (app.admin != null) app.admin.close();
                // transfer marks that app.admin now owns this access, so the finally block must
                // not close it; the previous admin is closed just before it is replaced.
                app.admin = access; transfer = true;
                activity.runOnUiThread(() -> { chosenKey = ""; password.setText(""); dialog.dismiss(); render(loaded); });
            } catch (SshProvisioner.TrustNeeded need) {
                activity.runOnUiThread(() -> trust(server, need));
            } catch (Exception error) {
                activity.runOnUiThread(() -> info(safe(error)));
            } finally {
                // Only an access that never became app.admin is closed, which covers setup,
                // listing, trust and vault failures.
                if (!transfer) access.close();
                busy = false;
                // The buttons are restored even after success, when the dialog has already been
                // dismissed, so a failed attempt can be retried from the same dialog.
                activity.runOnUiThread(() -> {
                    dialog.setCancelable(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Подключить");
                });
            }
        });
    }

    /** Asks the owner to confirm an unknown SSH host key; a confirmed one is pinned for host:port. */
    void trust(JSONObject server, SshProvisioner.TrustNeeded need) {
        // Pins the fingerprint in the private ssh_hosts preferences under "host:port", for example
        // "host:22"; nothing reconnects automatically, so the owner must start the connection
        // again.
        new AlertDialog.Builder(activity)
                .setTitle("SSH-ключ сервера")
                .setMessage(server.optString("host") + ":" + server.optInt("port") + "\n\n" +
                        need.fingerprint + "\n\nСверьте отпечаток с сервером. После сохранения повторите подключение.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Совпадает · сохранить", (d, w) ->
                        activity.getSharedPreferences("ssh_hosts", Context.MODE_PRIVATE).edit()
                                .putString(server.optString("host") + ":" + server.optInt("port"), need.fingerprint).apply())
                .show();
    }

    /**
     * IOException messages are shown as they are; any other exception is replaced by a generic
     * connection hint.
     */
    private String safe(Exception error) {
        return error instanceof IOException ? error.getMessage() : "Операция не выполнена. Проверьте соединение и настройки сервера.";
    }

    /**
     * Captures app.admin when the task is submitted, so a later replacement does not affect this
     * run; errors go to the status line rather than a popup because the periodic update also calls
     * this method.
     */
    private void refresh() {
        if (!ready()) return;
        busy = true; AdminAccess access = app.admin;
        app.io.execute(() -> {
            try { JSONObject loaded = access.list(activity);
                activity.runOnUiThread(() -> render(loaded)); }
            catch (Exception error) { activity.runOnUiThread(() -> serverStatus.setText(safe(error))); }
            finally { busy = false; }
        });
    }

    /**
     * Accepts names of 1 to 64 characters after trimming; the length is counted in UTF-16 units by
     * String.length.
     */
    private void create() {
        if (!ready()) return;
        String userName = name.getText().toString().trim();
        if (userName.isEmpty() || userName.length() > 64) {
            info("Укажите имя от 1 до 64 символов."); return;
        }
        busy = true; AdminAccess access = app.admin;
        // Identifies the server as host:port, so the same user name on two servers produces
        // different attempt hashes.
        String ownerKey = access.server.optString("host") + ":" + access.server.optInt("port");
        app.io.execute(() -> {
            try {
                // Keys the pending attempt by server and name: retrying the same name on the same
                // server sends the same id and token again.
                String hash = Invitation.hash(ownerKey + "\n" + userName);
                JSONObject invite;
                synchronized (app.vault) { // сохраняем попытку ДО сети, повтор не плодит пользователей
                    JSONObject data = app.vault.load();
                    JSONObject attempts = data.optJSONObject("invite_attempts");
                    if (attempts == null) { attempts = new JSONObject(); data.put("invite_attempts", attempts); }
                    invite = attempts.optJSONObject(hash);
                    if (invite == null) {
                        invite = new JSONObject().put("id", UUID.randomUUID().toString())
                                .put("token", Invitation.randomToken());
                        attempts.put(hash, invite); app.vault.save(data);
                    }
                }
                // If this call fails, the stored attempt stays, so the next create with the same
                // name reuses its id and token.
                JSONObject created = access.create(activity, userName, invite.getString("id"), invite.getString("token"));
                synchronized (app.vault) {
                    JSONObject data = app.vault.load();
                    JSONObject issued = data.optJSONObject("issued_invites");
                    if (issued == null) { issued = new JSONObject(); data.put("issued_invites", issued); }
                    // The created invite is kept under the id the server returned, so the
                    // "Показать QR" button can show it again; the attempt is removed only after
                    // this success.
                    issued.put(created.getString("id"), created);
                    data.getJSONObject("invite_attempts").remove(hash); app.vault.save(data);
                }
                // Lists the users again after creation, so the new pending card appears together
                // with the QR dialog.
                JSONObject loaded = access.list(activity);
                activity.runOnUiThread(() -> { name.setText(""); render(loaded); showQr(created); });
            } catch (Exception error) { activity.runOnUiThread(() -> info(safe(error))); }
            finally { busy = false; }
        });
    }

    /**
     * Uses binary thresholds: 1536 gives "1.5 КБ", 3×1024³ gives "3.00 ГБ", and values below 1024
     * still appear in KB, so 512 gives "0.5 КБ"; the decimal separator follows the default locale.
     */
    private String bytes(long value) {
        if (value >= 1024L * 1024 * 1024)
            return String.format(Locale.getDefault(), "%.2f ГБ", value / (1024.0 * 1024 * 1024));
        if (value >= 1024L * 1024) return String.format(Locale.getDefault(), "%.2f МБ", value / (1024.0 * 1024));
        return String.format(Locale.getDefault(), "%.1f КБ", value / 1024.0);
    }

    /**
     * Rebuilds every card from a listing; a response without a users array leaves only the status
     * line updated and no cards at all.
     */
    private void render(JSONObject server) {
        serverMeta = server; rows.removeAllViews();
        serverStatus.setText("Сервер: " + server.optString("api") + "\nОбновлено: " +
                DateFormat.getTimeInstance().format(new Date()));
        JSONArray users = server.optJSONArray("users");
        if (users == null) return;
        int shown = 0;
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null) continue; // защита от неверного ответа сервера
            String state = user.optString("state");
            // Revoked users drop out of the list unless revoke_pending is non-zero; such users
            // stay visible so the revocation can be retried.
            if (state.equals("revoked") && user.optInt("revoke_pending") == 0) continue;

            shown++;
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(VERTICAL);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));
            GradientDrawable back = new GradientDrawable();
            back.setColor(0xFF151F2C);
            back.setCornerRadius(dp(18));
            card.setBackground(back);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(16);
            rows.addView(card, params);
            card.addView(text(user.optString("name"), 20, Color.WHITE));
            // expires is compared in Unix seconds, so with now at 1001, an expires of 1000 or less
            // shows the invitation as expired; revoked users reach the second branch only while
            // revocation is pending, and active users are split by online.
            String status = state.equals("pending")
                    ? (user.optLong("expires") <= System.currentTimeMillis() / 1000
                    ? "Приглашение истекло" : "Ожидает активации одного устройства")
                    : state.equals("revoked")
                    ? "Отзыв доступа: требуется подтверждение сервера"
                    : user.optBoolean("online") ? "Подключён · одно устройство"
                    : "Активирован · сейчас не подключён";
            card.addView(text(status, 13, 0xFF64E5C0));
            long upload = user.optLong("upload"), download = user.optLong("download");
            card.addView(text("Всего: " + bytes(upload + download) + "\n↓ " + bytes(download) +
                    "    ↑ " + bytes(upload), 15, 0xFF95A6BA));
            // Only pending users get a QR button; it looks the invite up in issued_invites by user
            // id, and a missing entry means another admin device issued it.
            if (state.equals("pending"))
                card.addView(button("Показать QR", () -> {
                    try {
                        JSONObject data = app.vault.load();
                        JSONObject issued = data.optJSONObject("issued_invites");
                        JSONObject invite = issued == null ? null : issued.optJSONObject(user.getString("id"));
                        if (invite == null) {
                            info("QR был создан на другом устройстве администратора. Удалите приглашение и создайте новое.");
                            return;
                        }
                        showQr(invite);
                    } catch (Exception error) { info("Не удалось открыть QR."); }
                }));
            // For a revoked-but-pending user the same revoke call is offered again, labelled as a
            // retry.
            card.addView(button(state.equals("revoked") ? "Повторить отзыв" : "Удалить пользователя",
                    () -> revoke(user)));
        }
        // shown counts only the cards actually added, so a listing that holds only finished
        // revocations still shows the empty-list hint.
        if (shown == 0)
            rows.addView(text("Пользователей пока нет. Укажите имя выше и создайте первое приглашение.",
                    15, 0xFF95A6BA));
    }

    /**
     * Checks ready before asking for confirmation; after the server revokes, the stored invite is
     * dropped and the list is reloaded.
     */
    private void revoke(JSONObject user) {
        if (!ready()) return;
        new AlertDialog.Builder(activity).setTitle("Отключить «" + user.optString("name") + "»?")
                .setMessage("Доступ будет отозван на сервере. Старый QR и сохранённое подключение больше не будут работать.")
                .setNegativeButton("Отмена", null).setPositiveButton("Удалить и отключить", (dialog, which) -> {
                    // Checked again at confirm time: an operation may have started while the dialog was open.
                    if (busy) { info("Дождитесь завершения операции."); return; }
                    busy = true; AdminAccess access = app.admin;
                    app.io.execute(() -> {
                        try { access.revoke(activity, user.getString("id"));
                            synchronized (app.vault) {
                                JSONObject data = app.vault.load();
                                JSONObject issued = data.optJSONObject("issued_invites");
                                // Removing the stored invite means its QR can no longer be shown
                                // from this phone.
                                if (issued != null) issued.remove(user.getString("id"));
                                app.vault.save(data);
                            }
                            JSONObject loaded = access.list(activity);
                            activity.runOnUiThread(() -> render(loaded)); }
                        catch (Exception error) { activity.runOnUiThread(() -> info(safe(error))); }
                        finally { busy = false; }
                    });
                }).show();
    }

    /**
     * ZXing encodes the content as UTF-8 with a 4-module quiet zone into a size×size matrix. The
     * matrix is copied row by row into ARGB pixels at index y*size+x, black for set modules and
     * white otherwise, so a size of 900 allocates 810000 ints.
     */
    public static Bitmap qrBitmap(String content, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                Map.of(EncodeHintType.MARGIN, 4, EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int row = y * size;
            for (int x = 0; x < size; x++) pixels[row + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Refuses invites whose Unix-second expiry has passed, then shows a 900-pixel QR of the
     * encoded invite with its expiry time and a share button.
     */
    private void showQr(JSONObject invite) {
        try {
            if (invite.getLong("expires") <= System.currentTimeMillis() / 1000) {
                info("Срок QR истёк. Удалите это приглашение и создайте новое."); return;
            }
            Bitmap qr = qrBitmap(Invitation.encode(invite), 900);
            ImageView image = new ImageView(activity);
            image.setImageBitmap(qr); image.setAdjustViewBounds(true);
            LinearLayout layout = new LinearLayout(activity); layout.setOrientation(VERTICAL);
            layout.setPadding(dp(20), dp(10), dp(20), dp(10)); layout.addView(image);
            layout.addView(text("Одно устройство. Действует до " +
                    DateFormat.getTimeInstance().format(new Date(invite.getLong("expires") * 1000)) +
                    ".\nПолучатель: SydeRix → Подключиться по QR.", 14, 0xFF95A6BA));
            new AlertDialog.Builder(activity).setTitle(invite.optString("name")).setView(layout)
                    .setNegativeButton("Закрыть", null).setPositiveButton("Поделиться QR", (dialog, which) -> {
                        try {
                            // Files in the cache qr folder older than 10 minutes (600000 ms) are
                            // deleted before each share, which limits how long shared images
                            // remain on the phone.
                            File directory = new File(activity.getCacheDir(), "qr");
                            if (!directory.exists() && !directory.mkdirs()) throw new IOException();
                            File[] old = directory.listFiles();
                            if (old != null) for (File item : old)
                                if (item.isFile() && item.lastModified() < System.currentTimeMillis() - 600_000)
                                    item.delete();
                            // Named after the invite id, so sharing the same invite again
                            // overwrites its earlier image.
                            File temp = new File(directory, invite.getString("id") + ".png");
                            try (OutputStream output = new FileOutputStream(temp)) {
                                qr.compress(Bitmap.CompressFormat.PNG, 100, output);
                            }
                            // The authority, package name plus ".files", must match a FileProvider
                            // declared for the app, otherwise getUriForFile throws and the catch
                            // reports the failure.
                            Uri uri = FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".files", temp);
                            // The read-permission flag lets the receiving app open the content URI
                            // without storage access.
                            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(Intent.createChooser(share, "Передать приглашение SydeRix"));
                        } catch (Exception error) { info("Не удалось передать QR."); }
                    }).show();
        } catch (Exception error) { info("Не удалось сформировать QR."); }
    }

    /**
     * Runs every 15 seconds while visible and refreshes only when owner access can be restored and
     * no operation is running. Once visible is false it stops rescheduling, and pause also removes
     * any pending run.
     */
    private final Runnable update = new Runnable() {
        public void run() {
            if (visible) {
                if (restoreOwner() && !busy) refresh();
                handler.postDelayed(this, 15_000);
            }
        }
    };
}
