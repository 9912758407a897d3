/*
 * Compares two JSON arrays of server entries by their "id" field and returns a newline-joined
 * report of added, removed and renamed server names. names turns each array into an id-to-name
 * map, then describe checks the new map for additions and renames and the old map for removals.
 */
package ru.syderix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogChanges {
    /**
     * LinkedHashMap keeps array order, so names appear in the report in the order the servers were
     * listed. A repeated id keeps its position but takes the later name. getString throws
     * JSONException when "id" or "name" is missing.
     */
    private static Map<String, String> names(JSONArray servers) throws JSONException {
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < servers.length(); index++) {
            JSONObject value = servers.getJSONObject(index);
            result.put(value.getString("id"), value.getString("name"));
        }
        return result;
    }

    static String describe(JSONArray oldServers, JSONArray newServers) throws JSONException {
        Map<String, String> oldNames = names(oldServers);
        Map<String, String> newNames = names(newServers);
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> renamed = new ArrayList<>();
        // A renamed entry is reported under its new name; for example old {a:"X"} and new {a:"Y",
        // b:"Z"} give an added line with Z and a renamed line with Y.
        newNames.forEach((id, name) -> {
            if (!oldNames.containsKey(id)) added.add(name);
            else if (!name.equals(oldNames.get(id))) renamed.add(name);
        });
        oldNames.forEach((id, name) -> {
            if (!newNames.containsKey(id)) removed.add(name);
        });
        List<String> parts = new ArrayList<>();
        if (!added.isEmpty()) parts.add("Добавлены: " + String.join(", ", added));
        if (!removed.isEmpty()) parts.add("Убраны из списка: " + String.join(", ", removed));
        if (!renamed.isEmpty()) parts.add("Переименованы: " + String.join(", ", renamed));
        // Returns an empty string when nothing changed, and otherwise one line per non-empty
        // category in the order added, removed, renamed.
        return String.join("\n", parts);
    }
}
