/*
 * Holds the fixed control and update endpoints. It builds settings objects with "system" trust for
 * them and recognizes such objects, which makes NetworkSession use default certificate checks and
 * try the endpoints in turn.
 */
package ru.syderix;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public final class ServerSettings {
  public static final String WEBSITE = "https://service.example";
  private static final String[] CONTROL_APIS = {
    "https://service.example:443",
    "https://nl.service.example:443"
  };
  private static final String[] UPDATE_APIS = {
    "https://service.example:443",
    "https://nl.service.example:443"
  };

  public static JSONObject control() throws Exception {
    return new JSONObject().put("api", CONTROL_APIS[0]).put("trust", "system");
  }

  /**
   * True only for "system" trust with an API equal to a listed control endpoint or the extra www
   * host.
   */
  static boolean isDomainControl(JSONObject server) {
    if (!"system".equals(server.optString("trust"))) {
      return false;
    }
    String api = server.optString("api");
    for (String known : CONTROL_APIS) {
      if (known.equals(api)) {
        return true;
      }
    }
    return "https://www.service.example:443".equals(api);
  }

  /**
   * Puts a known preferred endpoint first and then the rest in listed order without repeats. An
   * unknown preferred value is dropped, giving just the list.
   */
  static String[] controlApis(String preferred) {
    LinkedHashSet<String> apis = new LinkedHashSet<>();
    if (Arrays.asList(CONTROL_APIS).contains(preferred)) {
      apis.add(preferred);
    }
    apis.addAll(Arrays.asList(CONTROL_APIS));
    return apis.toArray(new String[0]);
  }

  static String[] updateApis() {
    // Returns a copy, so callers cannot change the stored array.
    return UPDATE_APIS.clone();
  }

  public static JSONObject updates() throws Exception {
    return new JSONObject().put("api", UPDATE_APIS[0]).put("trust", "system");
  }
}
