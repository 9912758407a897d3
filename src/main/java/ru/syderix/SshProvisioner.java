/*
 * Runs operations on a server over SSH: request connects with a host key pinned by SHA-256
 * fingerprint, authenticates with a PEM key, runs either the installed control script or a bundled
 * asset script under python3, sends a JSON payload on stdin and parses one JSON reply. create
 * prepares a device key pair, remembers its private half in the app vault under a per-target key,
 * sends the public half through request to provision.py and fills the private key into the
 * returned config. Pinned fingerprints are read from the "ssh_hosts" preferences keyed by
 * host:port; an unknown or changed key stops the connection.
 */
package ru.syderix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.userauth.password.PasswordUtils;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

public final class SshProvisioner {
	/** The host is unknown; the exact fingerprint can be confirmed by the UI. */
	public static class TrustNeeded extends IOException {
		public final String fingerprint;
		TrustNeeded(String fingerprint) {
			super("Требуется проверка SSH-ключа сервера");
			this.fingerprint = fingerprint;
		}
	}

	/** Send one bundled request to the server's local SydeRix control plane. */
	public static JSONObject request(Context context, String host, int port, String login,
			String pem, char[] passphrase, String script, JSONObject payload)
			throws Exception {
		// Host may only hold letters, digits, dots, colons and hyphens, 1 to 253 characters, which
		// keeps it out of any unexpected syntax before connecting.
		if (!host.matches("[a-zA-Z0-9.:-]{1,253}") || port < 1 || port > 65535)
			throw new IOException("Проверьте адрес и SSH-порт");
		String hostPort = host + ":" + port;
		SharedPreferences prefs = context.getSharedPreferences("ssh_hosts", Context.MODE_PRIVATE);
		// seen is a one-element array so the anonymous verifier can record the fingerprint it
		// computed for use after connect fails.
		String trusted = prefs.getString(hostPort, ""), seen[] = {""};
		try (SSHClient ssh = new SSHClient()) {
			ssh.setConnectTimeout(15_000);
			// Running a bundled script may take much longer than a management request.
			ssh.setTimeout(script == null ? 45_000 : 900_000);
			ssh.addHostKeyVerifier(new HostKeyVerifier() {
				public boolean verify(String host, int port, PublicKey key) {
					try {
						byte[] blob = new Buffer.PlainBuffer().putPublicKey(key)
							.getCompactData();
						// Fingerprint in OpenSSH form, "SHA256:" plus unpadded Base64 of the key
						// blob's digest; with no stored pin the comparison against "" always fails
						// and the connection is refused.
						seen[0] = "SHA256:" + Base64.getEncoder().withoutPadding()
							.encodeToString(MessageDigest.getInstance("SHA-256").digest(blob));
						return MessageDigest.isEqual(
							seen[0].getBytes(StandardCharsets.US_ASCII),
							trusted.getBytes(StandardCharsets.US_ASCII));
					} catch (Exception e) { return false; }
				}
				public List<String> findExistingAlgorithms(String host, int port) {
					return Collections.emptyList();
				}
			});
			try {
				ssh.connect(host, port);
			} catch (Exception e) {
				// A fingerprint with no stored pin becomes TrustNeeded carrying it for the UI, a
				// different stored pin means the key changed, and other failures are reported as a
				// generic connection error.
				if (!seen[0].isEmpty() && trusted.isEmpty()) throw new TrustNeeded(seen[0]);
				if (!seen[0].isEmpty() && !seen[0].equals(trusted))
					throw new IOException("SSH-ключ сервера изменился. Соединение отклонено.");
				throw new IOException("Не удалось установить SSH-соединение", e);
			}
			try {
				ssh.authPublickey(login, ssh.loadKeys(pem, null,
					PasswordUtils.createOneOff(passphrase)));
			} catch (Exception e) {
				throw new IOException("SSH не принял ключ. Проверьте логин, формат и пароль ключа.");
			}
			// Root SSH is allowed. A non-root user must supply a passwordless sudo.
			String command = (login.equals("root") ? "" : "sudo -n ") + "python3 ";
			if (script == null)
				command += "/opt/syderix-control/control.py admin";
			else {
				if (!Set.of("provision.py", "install_control.py").contains(script))
					throw new IOException("Unknown local operation");
				String source; try (InputStream in = context.getAssets().open(script)) {
					source = ConfigImport.read(in);
				}
				// The asset's source travels as Base64 inside python -c, so its quotes and
				// newlines need no shell escaping.
				command += "-c \"import base64;exec(base64.b64decode('"
				+ Base64.getEncoder().encodeToString(source.getBytes(StandardCharsets.UTF_8))
				+ "'))\"";
			}
			try (Session session = ssh.startSession()) {
				// A pipe avoids shell quoting and keeps large secrets out of argv.
				Session.Command remote = session.exec(command);
				remote.getOutputStream().write(payload.toString().getBytes(StandardCharsets.UTF_8));
				// Closing stdin gives the remote script end of input after the JSON payload.
				remote.getOutputStream().close();
				String output = ConfigImport.read(remote.getInputStream());
				// Bundled scripts get a longer wait than management requests.
				remote.join(script == null ? 1 : 15, TimeUnit.MINUTES);
				if (output.isBlank())
					throw new IOException("Сервер не вернул ответ. Нужны Python 3 и root/sudo без пароля.");
				JSONObject result;
				try { result = SafeJson.object(output, ConfigImport.LIMIT); }
				catch (Exception e) {
					throw new IOException("Неожиданный ответ сервера");
				}
				// A server-side "error" field is reported as its own message before the exit
				// status is checked.
				if (result.has("error"))
					throw new EnrollmentClient.Failure(result.getString("error"));
				if (remote.getExitStatus() == null || remote.getExitStatus() != 0)
					throw new IOException("Операция сервера не завершена");
				return result;
			}
		} finally { Arrays.fill(passphrase, '\0'); }
	}

	/** Provision a client; only the public key leaves the device. */
	public static String create(Context context, String host, int port, String login,
			String pem, char[] passphrase, String container, int vpnPort, boolean install)
			throws Exception {
		ChipApp app = (ChipApp) context.getApplicationContext(); KeyPair pair;
		String pendingKey = host + ":" + port + ":"
			+ (install ? "syderix-awg" : container);
		// Loading, changing and saving the vault under one lock keeps concurrent calls from
		// overwriting each other's pending entries.
		synchronized (app.vault) { JSONObject data = app.vault.load();
			JSONObject rememberedKeys = data.optJSONObject("pending");
			if (rememberedKeys == null) {
				rememberedKeys = new JSONObject(); data.put("pending", rememberedKeys);
			}
			String pending = rememberedKeys.optString(pendingKey, "");
			// Reuse the key left by an earlier attempt for the same target.
			if (pending.isEmpty()) pair = new KeyPair();
			else pair = new KeyPair(Key.fromBase64(pending));
			rememberedKeys.put(pendingKey, pair.getPrivateKey().toBase64());
			// Stored before provisioning so a retry uses the same device key.
			app.vault.save(data);
		}
		JSONObject payload = new JSONObject().put("public_key", pair.getPublicKey().toBase64())
			.put("host", host).put("container", container)
			.put("vpn_port", vpnPort).put("install", install);
		// The server's config holds a CLIENT_PRIVATE_KEY placeholder, replaced here with the local
		// private key.
		return request(context, host, port, login, pem, passphrase,
			"provision.py", payload).getString("config")
			.replace("CLIENT_PRIVATE_KEY", pair.getPrivateKey().toBase64());
	}
}
