/*
 * Measures HTTPS speed to a server's speed API in a fixed order: a warm-up ping with one retry,
 * three latency pings whose median is kept, a timed download, then a timed upload, all combined
 * into one text result. Every request goes through NetworkSession.execute, session.check() is
 * called on each failure before it is classified, and the Progress callback gets a status line
 * before each stage. TLS errors abort the whole run and HTTP errors abort it during pings and
 * download, while other transfer failures become text in the result. The client's own connection
 * pool is emptied when the run ends, whether it returns or throws.
 */
package ru.syderix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class SpeedMeter {
	private static final long PING_MS = 6000, DOWNLOAD_MS = 8000;
	private static final long DEFAULT_UPLOAD_MS = 30000;
	/**
	 * Timeout for each of the three latency probes, shorter than the warm-up's PING_MS.
	 */
	private static final long STEP_PING_MS = 4000;
	@FunctionalInterface
	interface Progress { void show(String text) throws IOException; }
	public static String measure(JSONObject peer, NetworkSession session) throws Exception {
		return measure(peer, session, text -> {});
	}
	static String measure(JSONObject peer, NetworkSession session, Progress progress)
			throws Exception {
		// A fresh ConnectionPool is attached so that the evictAll in measure's finally block
		// closes only this run's sockets.
		OkHttpClient client = NetworkSession.client(peer).newBuilder()
			.connectionPool(new ConnectionPool())
			.readTimeout(4, TimeUnit.SECONDS)
			.writeTimeout(15, TimeUnit.SECONDS)
			.build();
		String api = peer.getString("api").replaceAll("/$", "");
		return measure(client, api, session, progress, DOWNLOAD_MS, DEFAULT_UPLOAD_MS);
	}

	static String measure(OkHttpClient client, String api, NetworkSession session,
			Progress progress, long downloadMs, long uploadMs) throws Exception {
		String unavailable = "не удалось измерить";
		try {
			progress.show("Подготавливаем соединение…");
			// Warm-up: one retry before giving up.
			for (int attempt = 0; ; attempt++) try {
				ping(client, session, api, PING_MS); break;
			} catch (IOException e) {
				session.check(); if (attempt == 1 || e instanceof SSLException || e instanceof HttpFailure) throw e;
				progress.show("Повторяем подготовку соединения…");
			}
			// Latency is the median of three HTTPS round trips.
			progress.show("Измеряем задержку…");
			List<Double> pings = new ArrayList<>();
			// Failed probes are skipped; only when all three fail is the last exception thrown.
			IOException last = null; for (int i = 0; i < 3; i++) try {
				pings.add(ping(client, session, api, STEP_PING_MS));
			} catch (IOException e) { last = e; session.check();
				if (last instanceof SSLException || last instanceof HttpFailure) throw last; }
			if (pings.isEmpty()) throw last; Collections.sort(pings);
			// For three sorted values index 1 is the middle one, e.g. [40, 42, 90] gives 42 ms;
			// with two values the larger is taken, with one that value.
			double rtt = pings.get(pings.size() / 2);
			progress.show("Измеряем загрузку ↓ …");
			String result;
			try {
				result = String.format(Locale.getDefault(), "%.1f Мбит/с",
					download(client, session, api, downloadMs));
			} catch (IOException e) {
				session.check();
				// TLS and HTTP errors are reported, not shown as an unavailable speed.
				if (e instanceof SSLException || e instanceof HttpFailure) throw e;
				result = unavailable;
			}
			progress.show("Измеряем отдачу ↑ …\nНа медленной сети это может занять до 30 секунд");
			String upload;
			try {
				upload = String.format(Locale.getDefault(), "%.1f Мбит/с",
					upload(client, session, api, uploadMs));
			} catch (IOException e) {
				session.check();
				// TLS errors are reported, not shown as an unavailable speed.
				if (e instanceof SSLException) throw e;
				// HTTP 429 means the server's rate limit was hit.
				upload = e instanceof HttpFailure && ((HttpFailure) e).status == 429
					? "лимит замеров, повторите позже" : unavailable;
			}
			progress.show("Завершаем измерение…");
			session.check();
			return "↓ " + result + "   ↑ " + upload + String.format(Locale.getDefault(),
				"\nHTTPS-задержка %.0f мс\nДо сервера SydeRix", rtt);
		} finally {
			// The client has its own pool; release its sockets right away.
			client.connectionPool().evictAll();
		}
	}

	/** HTTP 200 with an empty body proves authenticated TLS reachability. */
	private static double ping(OkHttpClient client, NetworkSession session,
			String api, long timeout) throws IOException {
		long started = System.nanoTime();
		try (Response response = session.execute(client,
			new Request.Builder().url(api + "/speed/down?bytes=0")
			.header("Cache-Control", "no-store").build(), timeout)) {
			if (response.code() != 200 || response.body() == null)
				throw new HttpFailure(response.code());
			// A latency probe must not carry data.
			if (response.body().byteStream().read() != -1)
				throw new IOException("Non-empty ping response");
		}
		// Elapsed time covers sending the request, the response headers and reading the empty
		// body, converted from nanoseconds to milliseconds.
		return (System.nanoTime() - started) / 1_000_000.0;
	}

	private static double download(OkHttpClient client, NetworkSession session,
			String api, long timeout) throws IOException {
		// Asks the server for 8 MiB, i.e. 8,388,608 bytes; the clock starts before the request is
		// sent.
		long bytes = 8L * 1024 * 1024, started = System.nanoTime(), received = 0;
		try (Response response = session.execute(client, new Request.Builder()
			.url(api + "/speed/down?bytes=" + bytes)
			// Count encoded bytes; transparent decoding would distort the estimate.
			.header("Accept-Encoding", "identity")
			.header("Cache-Control", "no-store").build(), timeout)) {
			if (response.code() != 200 || response.body() == null)
				throw new HttpFailure(response.code());
			// The declared length must match the requested size exactly, so a response without a
			// known length (contentLength -1) is rejected too.
			if (response.body().contentLength() != bytes) throw new IOException("Unexpected download length");
			try (InputStream input = response.body().byteStream()) {
				byte[] buffer = new byte[32768];
				for (int n; (n = input.read(buffer)) != -1;) {
					session.check();
					received += n;
					// The server may send less than requested within the timeout, but never more.
					if (received > bytes) throw new IOException("Download size mismatch");
				}
			}
		} catch (InterruptedIOException e) {
			// A partial timed-out transfer still counts; zero bytes is a failure.
			session.check();
			if (received == 0) throw e;
		}
		if (received == 0) throw new IOException("Empty download");
		// Bits per nanosecond times 1000 gives Mbit/s: 8,388,608 bytes in 2 s is 67,108,864 /
		// 2,000,000,000 × 1000 ≈ 33.6 Mbit/s; after a timeout the partial count is divided by the
		// full elapsed time.
		return (received * 8.0) / (System.nanoTime() - started) * 1000.0;
	}

	private static double upload(OkHttpClient client, NetworkSession session,
			String api, long timeout) throws IOException {
		// A 256 KiB body filled with random bytes.
		byte[] data = new byte[256 * 1024];
		new SecureRandom().nextBytes(data); session.check();
		long started = System.nanoTime();
		// Read and write timeouts are replaced by uploadMs (30 s by default) for this one request,
		// instead of the 15 s write timeout set in measure.
		OkHttpClient attemptClient = client.newBuilder()
			.readTimeout(timeout, TimeUnit.MILLISECONDS)
			.writeTimeout(timeout, TimeUnit.MILLISECONDS)
			.build();
		try (Response response = session.execute(attemptClient, new Request.Builder()
			.url(api + "/speed/up")
			.post(RequestBody.create(data, MediaType.get("application/octet-stream")))
			.build(), timeout)) {
			if (response.code() != 200 || response.body() == null)
				throw new HttpFailure(response.code());
			try {
				// The server's JSON acknowledgement, limited to 4096, must report a "received"
				// count equal to the bytes sent.
				if (SafeJson.object(ConfigImport.read(response.body().byteStream()),
					4096).getLong("received") != data.length)
					throw new IOException("Upload acknowledgement mismatch");
			} catch (IOException e) { throw e; }
			catch (Exception e) { throw new IOException("Invalid upload acknowledgement", e); }
		}
		// 262,144 bytes is 2,097,152 bits; in 1 s this gives 2,097,152 / 1,000,000,000 × 1000 ≈
		// 2.1 Mbit/s.
		return (data.length * 8.0) / (System.nanoTime() - started) * 1000.0;
	}

	/**
	 * Carries the HTTP status so measure can tell HTTP errors from network errors and pick out
	 * 429.
	 */
	static final class HttpFailure extends IOException {
		final int status;
		HttpFailure(int status) { super("Speed HTTP " + status); this.status = status; }
	}
}
