/*
 * Sends JSON POST requests to a control service, all under one overall deadline that cancel() can
 * cut short. client() builds an OkHttpClient that uses system trust for the known control
 * endpoints and a SHA-256 certificate pin for any other server. post() caches clients per settings
 * and, when binding is allowed, per physical network, then sends through execute(). execute()
 * checks for cancellation and trims each call's timeout to the time left. For the known control
 * endpoints, post() tries each API in turn, starting with the last one that worked, and keeps the
 * winner for later calls in this session.
 */
package ru.syderix;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.amnezia.awg.backend.Tunnel;
import org.json.JSONObject;

public final class NetworkSession {
  /**
   * Clients cached by the settings JSON text plus "/default" or "/network/<handle>". A settings
   * object that serializes differently gets its own client.
   */
  private final Map<String, OkHttpClient> clients = new HashMap<>();
  /**
   * Absolute System.nanoTime() value after which check() fails. Every call made through this
   * session shares this one budget.
   */
  private final long deadline;
  /**
   * The call in flight, published under the lock so that cancel() can abort it from another
   * thread.
   */
  private volatile Call current;
  private volatile boolean canceled;
  /**
   * API that last answered a domain-control post; post() tries it first in the fallback loop.
   */
  private String workingControlApi;

  public NetworkSession(long timeoutMilliseconds) {
    deadline = System.nanoTime() + timeoutMilliseconds * 1_000_000L;
  }

  /**
   * Sets the flag and reads current under the same lock that execute() uses to publish a call.
   * Either execute() sees the flag and refuses to start, or this method sees the call and cancels
   * it.
   */
  public synchronized void cancel() {
    canceled = true;
    Call currentCall = current;
    if (currentCall != null) {
      currentCall.cancel();
    }
  }

  /**
   * Called before each call and again just before publishing it. Thread interruption counts as
   * cancellation.
   */
  public void check() throws IOException {
    if (canceled || Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Canceled");
    }
    if (System.nanoTime() >= deadline) {
      throw new SocketTimeoutException("Operation deadline");
    }
  }

  /**
   * Domain-control settings get default system certificate checks. Other settings must pass
   * Invitation.validateServer, and the server's leaf certificate is pinned to the hex SHA-256 in
   * certificate_sha256.
   */
  public static OkHttpClient client(JSONObject settings) throws Exception {
    if (ServerSettings.isDomainControl(settings)) {
      return baseClient().build();
    }
    Invitation.validateServer(settings);
    String pin = settings.getString("certificate_sha256");
    X509TrustManager trustManager = new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
        // Client certificates are never accepted, because this manager is only used for outgoing
        // connections.
        throw new CertificateException();
      }
      @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
        if (chain == null || chain.length == 0) {
          throw new CertificateException();
        }
        // Only the leaf certificate is checked: first its validity dates, then the digest of its
        // DER encoding against the pin. The rest of the chain is not examined.
        chain[0].checkValidity();
        try {
          byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
          if (!MessageDigest.isEqual(digest, hex(pin))) {
            throw new CertificateException("Server identity mismatch");
          }
        } catch (GeneralSecurityException error) {
          throw new CertificateException(error);
        }
      }
      @Override public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
    // The same trust manager is passed alongside the factory so that OkHttp uses it to clean the
    // certificate chain.
    return baseClient()
        .sslSocketFactory(sslContext.getSocketFactory(), trustManager).build();
  }

  /**
   * Shared builder settings: no proxy, DNS through BoundedDns with no network, HTTP/1.1 only, no
   * redirects and no automatic retries. The 12 s call timeout is narrowed per call in execute().
   */
  private static OkHttpClient.Builder baseClient() {
    return new OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY).dns(host -> BoundedDns.lookup(null, host))
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .protocols(List.of(Protocol.HTTP_1_1));
  }

  /**
   * Two hex digits per byte, so "0aff" becomes {0x0a, (byte) 0xff}. A non-hex digit makes parseInt
   * throw.
   */
  private static byte[] hex(String value) {
    byte[] output = new byte[value.length() / 2];
    for (int index = 0; index < output.length; index++) {
      output[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
    }
    return output;
  }

  public Response execute(OkHttpClient client, Request request) throws IOException {
    return execute(client, request, 12_000);
  }

  public Response execute(OkHttpClient client, Request request, long maximumMilliseconds)
      throws IOException {
    check();
    Call call = client.newCall(request);
    // Time left in milliseconds, capped by the caller's maximum and never below 1. For example,
    // with 3 s left and a 12 000 ms maximum, the call gets 3 000 ms.
    long remaining = Math.max(1, Math.min(maximumMilliseconds, (deadline - System.nanoTime()) / 1_000_000L));
    call.timeout().timeout(remaining, TimeUnit.MILLISECONDS);
    // The second check() runs under the lock so that a cancel() landing after the first check is
    // not lost.
    synchronized (this) {
      check();
      current = call;
    }
    return call.execute();
  }

  public JSONObject post(JSONObject settings, String path, JSONObject payload) throws Exception {
    return post(settings, path, payload, true);
  }

  /**
   * With allowNetworkBinding set, the request goes out over the physical network found by
   * TunnelNetwork.physical, except for loopback hosts. Without it, the client's default routing is
   * used.
   */
  public JSONObject post(JSONObject settings, String path, JSONObject payload, boolean allowNetworkBinding)
      throws Exception {
    boolean domainControl = ServerSettings.isDomainControl(settings);
    // The _single_control flag marks a copy that already names one API, so the recursive call
    // below skips this loop.
    if (domainControl && !settings.optBoolean("_single_control")) {
      IOException lastError = null;
      // The LinkedHashSet keeps the last working API first and drops it when controlApis() lists
      // it again.
      LinkedHashSet<String> apis = new LinkedHashSet<>();
      String working = workingControlApi;
      if (working != null) {
        apis.add(working);
      }
      apis.addAll(Arrays.asList(ServerSettings.controlApis(settings.optString("api"))));
      for (String api : apis) {
        // Each attempt posts a fresh copy, so the caller's settings object is never changed.
        JSONObject candidate = new JSONObject(settings.toString()).put("api", api)
            .put("_single_control", true);
        try {
          JSONObject data = post(candidate, path, payload, allowNetworkBinding);
          workingControlApi = api;
          return data;
        } catch (EnrollmentClient.Failure error) {
          throw error;
        } catch (IOException error) {
          lastError = error;
        }
      }
      throw lastError == null ? new IOException("Control API unavailable") : lastError;
    }
    // Payloads over 16 KiB are refused before any connection is made.
    byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
    if (body.length > 16 * 1024) {
      throw new IOException("Request size");
    }
    Request request = new Request.Builder()
        .url(settings.getString("api").replaceAll("/$", "") + path)
        .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8"))).build();
    String clientKey = settings.toString() + "/default";
    OkHttpClient client = clients.get(clientKey);
    if (client == null) {
      client = client(settings);
      clients.put(clientKey, client);
    }
    String host = request.url().host();
    Network bound = null;
    // Loopback hosts are never bound to the physical network.
    boolean local = Set.of("127.0.0.1", "localhost", "::1").contains(host);
    if (allowNetworkBinding && ChipApp.instance != null && !local) {
      Network physical = TunnelNetwork.physical(
          ChipApp.instance.getSystemService(ConnectivityManager.class));
      // Binding is required here, so the absence of a physical network fails the post instead of
      // letting it go through the tunnel.
      if (physical == null) {
        throw new IOException("No underlying network");
      }
      bound = physical;
      String key = settings.toString() + "/network/" + physical.getNetworkHandle();
      OkHttpClient boundClient = clients.get(key);
      if (boundClient == null) {
        // The bound client gets its own connection pool and socket factory, so its connections
        // stay apart from the default client's.
        boundClient = client.newBuilder().connectionPool(new ConnectionPool())
            .socketFactory(physical.getSocketFactory())
            .dns(name -> BoundedDns.lookup(physical, name)).build();
        clients.put(key, boundClient);
      }
      client = boundClient;
    }
    try {
      // Each attempt in the multi-API loop gets 4.5 s; a single call gets 12 s. Both are further
      // limited by the session deadline.
      long callMs = settings.optBoolean("_single_control") ? 4_500 : 12_000;
      try (Response response = execute(client, request, callMs)) {
        if (response.body() == null) {
          throw new IOException("Empty response");
        }
        String text;
        try (InputStream stream = response.body().byteStream()) {
          text = ConfigImport.read(stream);
        }
        JSONObject data = SafeJson.object(text, 256 * 1024);
        // A non-200 status or an "error" field becomes EnrollmentClient.Failure carrying that
        // field, or SERVICE_UNAVAILABLE if the field is absent.
        if (response.code() != 200 || data.has("error")) {
          throw new EnrollmentClient.Failure(data.optString("error", "SERVICE_UNAVAILABLE"));
        }
        return data;
      }
    } catch (IOException error) {
      Log.w("SydeRixHttp", "path=" + path + " host=" + host
          + " message=" + error.getMessage(), error);
      // Retry once without binding to the physical network while the tunnel is up.
      if (allowNetworkBinding && bound != null && !canceled && ChipApp.instance != null
          && ChipApp.instance.state == Tunnel.State.UP
          && (error instanceof SocketException || error instanceof InterruptedIOException)) {
        // Passing false prevents a second retry, since bound stays null on that attempt.
        return post(settings, path, payload, false);
      }
      throw error;
    }
  }
}
