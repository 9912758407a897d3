package ru.syderix;

import java.io.BufferedReader;
import java.io.StringReader;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;

/** This device's access to the service for the chosen catalog server. */
final class DeviceAccess {
    static final String ALIAS = "syderix.approval.device.v1";

    /**
     * Unless forced, returns the selected profile at once when it already fits the chosen server.
     * Otherwise registers this device for that server and stores the answer as the selected
     * profile, in place of the one with this alias or of the config-less one.
     */
    static JSONObject poll(ChipApp app, boolean force, JSONObject control, NetworkSession session) throws Exception {
        String serverId = ServerCatalog.selected(app), api = control.getString("api");
        String privateKey;
        synchronized (app.vault) {
            JSONObject data = app.vault.load();
            JSONObject selected = data.getJSONArray("profiles").getJSONObject(data.getInt("selected"));
            if (!force && !ManagedProfileSelection.needsRefresh(selected, ALIAS, serverId, api)) return selected;
            // The tunnel key pair is stored before the request, so a retry sends the same key.
            privateKey = data.optString("device_private_key", "");
            if (privateKey.isEmpty()) {
                privateKey = new KeyPair().getPrivateKey().toBase64();
                app.vault.save(data.put("device_private_key", privateKey));
            }
        }
        String deviceKey = DeviceIdentity.create(ALIAS);
        String publicKey = new KeyPair(Key.fromBase64(privateKey)).getPublicKey().toBase64();
        JSONObject response = session.post(control, "/v1/device", new JSONObject()
                .put("server_id", serverId).put("public_key", publicKey).put("device_key", deviceKey)
                .put("signature", DeviceIdentity.sign(ALIAS,
                        "device\n" + serverId + "\n" + publicKey + "\n" + deviceKey)));
        String config = ConfigImport.decode(response.getString("config").replace("CLIENT_PRIVATE_KEY", privateKey));
        Config.parse(new BufferedReader(new StringReader(config)));
        JSONObject managed = new JSONObject().put("id", response.getString("id")).put("api", api)
                .put("trust", "system").put("alias", ALIAS).put("server_id", serverId);
        if (response.optJSONObject("transport") != null) managed.put("transport", response.getJSONObject("transport"));
        JSONObject profile = new JSONObject().put("name", response.getString("name"))
                .put("config", config).put("managed", managed);
        synchronized (app.vault) {
            JSONObject data = app.vault.load();
            JSONArray profiles = data.getJSONArray("profiles");
            int replace = -1;
            for (int i = 0; i < profiles.length() && replace < 0; i++) {
                JSONObject item = profiles.getJSONObject(i), old = item.optJSONObject("managed");
                if (old != null ? ALIAS.equals(old.optString("alias")) : !item.has("config")) replace = i;
            }
            if (replace < 0) replace = profiles.length();
            profiles.put(replace, profile);
            app.vault.save(data.put("selected", replace));
        }
        return profile;
    }

    private DeviceAccess() {}
}
