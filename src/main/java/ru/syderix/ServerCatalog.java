/*
 * Stores the user's chosen server in the "ui" preferences and loads the server list from the
 * control API. A loaded list is validated, cached for 30 s and handed out as copies. fetch() first
 * tries the physical network and falls back to the default route. Sequence numbers stop an older
 * download from overwriting a newer one.
 */
package ru.syderix;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServerCatalog {
  /**
   * Cache, request and apply counters are guarded by the ServerCatalog class lock, the same lock
   * the static synchronized methods take.
   */
  private static String cached;
  private static long cachedAt;
  private static long requested;
  private static long applied;

  static String selected(Context context) {
    return context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        .getString("server_id", "germany");
  }

  static String name(Context context) {
    return context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        .getString("server_name", "Германия");
  }

  /**
   * commit() writes synchronously; a false result is turned into an exception.
   */
  static void choose(Context context, JSONObject server) throws Exception {
    if (!context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
        .putString("server_id", server.getString("id"))
        .putString("server_name", server.getString("name"))
        .commit()) throw new IOException("Не удалось сохранить сервер");
  }

  /**
   * Rejects the whole list if any entry fails. Ids start with a lowercase letter, are at most 32
   * characters and are unique. Names are non-blank, at most 48 characters, with no control
   * characters. The country is two uppercase letters.
   */
  static JSONArray parse(JSONObject data) throws Exception {
    if (data.getInt("version") != 1) throw new IOException("Неподдерживаемый список серверов");
    JSONArray servers = data.getJSONArray("servers");
    Set<String> ids = new HashSet<>();
    if (servers.length() > 20) throw new IOException("Некорректный список серверов");
    for (int index = 0; index < servers.length(); index++) {
      JSONObject server = servers.getJSONObject(index);
      String id = server.getString("id");
      String name = server.getString("name");
      boolean valid = id.matches("[a-z][a-z0-9-]{0,31}") && ids.add(id) &&
          !name.isBlank() && name.length() <= 48 &&
          !name.matches("(?s).*\\p{Cntrl}.*") &&
          server.getString("country").matches("[A-Z]{2}");
      if (!valid) throw new IOException("Некорректный сервер");
      // Throws if "available" is missing or not a boolean.
      server.getBoolean("available");
      JSONObject transport = server.optJSONObject("transport");
      // Transport is optional; when present it needs protocol awg or xray and a port from 1 to
      // 65535.
      if (transport != null) {
        String protocol = transport.optString("protocol");
        if (!Set.of("awg", "xray").contains(protocol) ||
            transport.optInt("port", 0) < 1 ||
            transport.optInt("port", 0) > 65535) {
          throw new IOException("Некорректный транспорт");
        }
      }
    }
    return servers;
  }

  static synchronized JSONArray cached(long now) throws Exception {
    // The now >= cachedAt test rejects a timestamp that lies in the future.
    if (cached != null && now >= cachedAt && now - cachedAt < 30_000) {
      return new JSONArray(cached);
    }
    return null;
  }

  static synchronized void remember(JSONArray servers, long now) {
    cached = servers.toString();
    cachedAt = now;
  }

  static JSONArray fetch() throws Exception {
    long sequence;
    synchronized (ServerCatalog.class) {
      JSONArray warm = cached(SystemClock.elapsedRealtime());
      if (warm != null) return warm;
      // Each download gets a rising number so that a slower, older one can tell a newer result has
      // been applied.
      sequence = ++requested;
    }
    NetworkSession download = new NetworkSession(20_000);
    JSONArray result = fetch((allowNetworkBinding) -> download.post(
        ServerSettings.control(), "/v1/servers", new JSONObject(), allowNetworkBinding));
    synchronized (ServerCatalog.class) {
      // A newer request already stored its result; keep that one.
      if (sequence < applied) return new JSONArray(cached);
      applied = sequence;
      remember(result, SystemClock.elapsedRealtime());
      if (ChipApp.instance != null) {
        try {
          AppAlerts.catalog(ChipApp.instance, result);
        } catch (Exception error) {
          Log.w("SydeRixAlerts", "Catalog notice unavailable");
        }
      }
      // Callers get a copy, so changing it does not touch the cache.
      return new JSONArray(result.toString());
    }
  }

  /**
   * The first attempt allows network binding. Certificate and service errors are final. Any other
   * IOException leads to one unbound attempt, which carries the first error as suppressed.
   */
  static JSONArray fetch(Load load) throws Exception {
    try {
      return parse(load.get(true));
    } catch (IOException error) {
      if (error instanceof SSLException || error instanceof EnrollmentClient.Failure) {
        throw error;
      }
      try {
        return parse(load.get(false));
      } catch (Exception fallbackError) {
        fallbackError.addSuppressed(error);
        throw fallbackError;
      }
    }
  }

  /**
   * Maps an error to a user message ending in a short code. Service errors pass their own message
   * through. Unmatched types fall back to the class name.
   */
  static String failure(Exception error) {
    if (error instanceof EnrollmentClient.Failure) {
      return error.getMessage();
    }
    if (error instanceof SSLException) {
      return "Не удалось проверить сертификат сервера. Проверьте дату и время телефона. Код: TLS.";
    }
    if (error instanceof SocketTimeoutException) {
      return "Сервер не ответил вовремя. Проверьте подключение и повторите. Код: TIMEOUT.";
    }
    if (error instanceof UnknownHostException) {
      return "Не удалось определить адрес сервера. Код: DNS.";
    }
    if (error instanceof ConnectException) {
      return "Не удалось соединиться со службой VPN. Код: CONNECT.";
    }
    if (error instanceof JSONException) {
      return "Сервер вернул некорректный список. Код: CATALOG_JSON.";
    }
    return "Не удалось загрузить список серверов. Код: "
        + error.getClass().getSimpleName() + ".";
  }

  /**
   * Adds 0x1F1A5 to each letter, giving Unicode regional indicator symbols; "DE" becomes U+1F1E9
   * U+1F1EA, shown as a flag.
   */
  static String flag(String country) {
    return new String(Character.toChars(country.charAt(0) + 0x1F1A5))
        + new String(Character.toChars(country.charAt(1) + 0x1F1A5));
  }

  /**
   * get(true) may bind to the physical network; get(false) uses the default route.
   */
  interface Load {
    JSONObject get(boolean allowNetworkBinding) throws Exception;
  }
}
