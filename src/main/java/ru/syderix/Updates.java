/*
 * Checks the update hosts for a JSON manifest, keeps the newest one in the private "updates"
 * preferences, downloads the APK it names and builds the installer intent for it. check stores the
 * manifest under "latest", and available reads it back and compares it with the build's version
 * code. download needs a manifest that carries version_code, apk and sha256. The APK is hashed
 * while it is written, so a mismatch is found without reading the file again, and the file is then
 * removed. The installer gets the file through the FileProvider authority formed from the package
 * name plus ".files".
 */
package ru.syderix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Update check against the service's update hosts, download with a SHA-256 check, and install. */
final class Updates {
    /**
     * Returns the build's version code, whatever context is passed.
     */
    static long current(Context context) { return BuildConfig.VERSION_CODE; }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /** Tries the update hosts in turn; the manifest is kept and announced by AppAlerts.update. */
    static JSONObject check(Context context) throws Exception {
        NetworkSession session = new NetworkSession(20_000);
        // This is thrown as is when updateApis yields no host; otherwise each host's failure
        // replaces it, so the last failure is reported.
        IOException last = new IOException("Нет серверов обновлений");
        for (String api : ServerSettings.updateApis()) {
            // Each host gets a client built with system trust for that API base, and
            // try-with-resources closes the response whether the host succeeds or fails.
            try (Response response = session.execute(NetworkSession.client(
                    new JSONObject().put("api", api).put("trust", "system")),
                    new Request.Builder().url(api + "/updates/latest.json").build())) {
                // A non-200 status or a missing body becomes an IOException, so the loop moves on
                // to the next host.
                if (response.code() != 200 || response.body() == null) throw new IOException("HTTP " + response.code());
                JSONObject manifest = SafeJson.object(ConfigImport.read(response.body().byteStream()), 65536);
                // The manifest is stored before the alert, so available() sees the same manifest;
                // apply writes it asynchronously.
                prefs(context).edit().putString("latest", manifest.toString()).apply();
                AppAlerts.update(context, manifest);
                // The first host that answers ends the loop, and later hosts are not tried.
                return manifest;
            } catch (IOException error) {
                last = error;
            }
        }
        throw last;
    }

    /** The kept manifest when it offers a newer version, else null. */
    static JSONObject available(Context context) throws Exception {
        String latest = prefs(context).getString("latest", null);
        JSONObject manifest = latest == null ? null : new JSONObject(latest);
        // Example: a stored version_code of 12 against a build of 11 returns the manifest, while
        // 11 or lower returns null. A stored manifest without version_code makes getLong throw
        // JSONException.
        return manifest != null && manifest.getLong("version_code") > current(context) ? manifest : null;
    }

    /** Downloads the APK into the shared cache folder; a wrong SHA-256 deletes it. */
    static File download(Context context, JSONObject manifest) throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        // exists is checked first because mkdirs returns false for a folder that is already there.
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Не удалось сохранить обновление");
        // The file name carries the version code, so different versions get separate files and a
        // repeated download of the same version overwrites its earlier file.
        File apk = new File(directory, "syderix-" + manifest.getLong("version_code") + ".apk");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The URL is opened through UpdateNetwork, which picks the physical network when there is
        // one. The cast requires an http or https URL.
        HttpURLConnection connection = (HttpURLConnection) UpdateNetwork.open(new URL(manifest.getString("apk")));
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apk)) {
            byte[] buffer = new byte[32768];
            // Each chunk is hashed and written in the same pass, so the digest covers exactly the
            // bytes saved.
            for (int count; (count = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
                output.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
        // The manifest's hex is lowered with the root locale before it is compared, so an
        // upper-case sha256 value in the manifest still matches.
        if (!Invitation.hex(digest.digest()).equals(manifest.getString("sha256").toLowerCase(Locale.ROOT))) {
            // The file already exists when the check runs, so it is removed before the failure is
            // reported.
            apk.delete();
            throw new IOException("Файл обновления повреждён");
        }
        return apk;
    }

    /** The package installer's intent for the APK, shared through the FileProvider. */
    static Intent install(Context context, File apk) {
        // The read-permission flag lets the installer open the content URI, and NEW_TASK allows
        // starting it from a non-activity context.
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private Updates() {}
}
