package ru.syderix;

import org.json.JSONObject;

/** Decides whether a stored profile has to be refreshed for a managed server. */
final class ManagedProfileSelection {
    /**
     * A managed profile is refreshed only for the expected alias, and only when its server_id or
     * api differs.
     */
    static boolean needsRefresh(JSONObject profile, String expectedAlias, String expectedServerId,
            String expectedApi) {
        JSONObject managed = profile.optJSONObject("managed");
        // Unmanaged profiles need a refresh only when they carry no config.
        if (managed == null) return profile.optString("config", "").isEmpty();
        return expectedAlias.equals(managed.optString("alias")) &&
                (!expectedServerId.equals(managed.optString("server_id")) ||
                        !expectedApi.equals(managed.optString("api")));
    }

    private ManagedProfileSelection() {}
}
