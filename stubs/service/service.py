#!/usr/bin/env python3
"""Stand-in for the app's own service (service.example, www.service.example, nl.service.example,
probe.example): server catalog, device access, challenges and leases, update manifest and APK,
speed test, over HTTPS on 127.0.0.1:443. Start it with start.sh next to this file.
`python3 service.py revoke <device-id>` revokes a device (or set "revoked" in its devices.json)."""
import base64, contextlib, fcntl, hashlib, importlib.util, json, os, re, ssl, subprocess, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).resolve().parent
REPO = HERE.parents[1]
OUT = REPO / "target/stubs/service"
DEVICES = OUT / "devices.json"
APK = OUT / "syderix.apk"


class Refused(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


@contextlib.contextmanager
def devices():
    """Yields the device records under a file lock (shared with the revoke command) and saves them."""
    with open(OUT / "devices.lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        data = json.loads(DEVICES.read_text()) if DEVICES.exists() else {}
        yield data
        DEVICES.with_suffix(".tmp").write_text(json.dumps(data, indent=1))
        os.replace(DEVICES.with_suffix(".tmp"), DEVICES)


def catalog():
    return json.loads((HERE / "servers.json").read_text())["servers"]


def wg_public_key(server_id):
    """The server's X25519 public key, from a private key made once with openssl."""
    key = OUT / f"wg-{server_id}.pem"
    if not key.exists():
        subprocess.run(["openssl", "genpkey", "-algorithm", "X25519", "-out", key], check=True)
    der = subprocess.run(["openssl", "pkey", "-in", key, "-pubout", "-outform", "DER"],
                         check=True, capture_output=True).stdout
    return base64.b64encode(der[-32:]).decode()


def register(body):
    server_id, public_key, device_key = (str(body.get(k, "")) for k in ("server_id", "public_key", "device_key"))
    if not control.verify(device_key, f"device\n{server_id}\n{public_key}\n{device_key}", str(body.get("signature", ""))):
        raise Refused(403, "DEVICE_PROOF_REJECTED")
    server = next((s for s in catalog() if s["id"] == server_id), None)
    if server is None:
        raise Refused(404, "UNKNOWN_SERVER")
    if not server["available"]:
        raise Refused(503, "SERVICE_UNAVAILABLE")
    try:
        if len(base64.b64decode(public_key, validate=True)) != 32:
            raise ValueError
    except ValueError:
        raise Refused(400, "BAD_REQUEST")
    with devices() as data:
        device_id = next((i for i, d in data.items()
                          if d["device_key"] == device_key and d["server_id"] == server_id), None)
        if device_id and data[device_id]["revoked"]:
            raise Refused(403, "ACCESS_REVOKED")
        if not device_id:
            device_id, n = str(uuid.uuid4()), 2 + sum(d["server_id"] == server_id for d in data.values())
            data[device_id] = {"server_id": server_id, "device_key": device_key,
                               "address": f"10.8.{n >> 8}.{n & 255}/32", "revoked": False}
        data[device_id]["public_key"] = public_key
        address, server_key = data[device_id]["address"], wg_public_key(server_id)
    transport = server.get("transport", {})
    port = transport["port"] if transport.get("protocol") == "awg" else 51820
    config = (f"[Interface]\nPrivateKey = CLIENT_PRIVATE_KEY\nAddress = {address}\nDNS = 1.1.1.1, 1.0.0.1\n\n"
              f"[Peer]\nPublicKey = {server_key}\nAllowedIPs = 0.0.0.0/0\n"
              f"Endpoint = {server['host']}:{port}\nPersistentKeepalive = 25\n")
    answer = {"id": device_id, "name": server["name"], "config": config}
    if transport.get("protocol") == "xray":
        xray = {"log": {"loglevel": "warning"},
                "inbounds": [{"tag": "tun", "protocol": "tun", "settings": {"name": "xray0", "MTU": 1500}}],
                "outbounds": [{"tag": "proxy", "protocol": "vless",
                               "settings": {"vnext": [{"address": server["host"], "port": transport["port"],
                                                       "users": [{"id": device_id, "encryption": "none"}]}]},
                               "streamSettings": {"network": "tcp", "security": "tls",
                                                  "tlsSettings": {"serverName": server["host"]}}}],
                "routing": {"rules": []}}
        answer["transport"] = dict(transport, config=json.dumps(xray))
    return answer


def device(device_id):
    with devices() as data:
        record = data.get(device_id)
    if record is None or record["revoked"]:
        raise Refused(403, "ACCESS_REVOKED")
    return record


def lease(body):
    device_id, nonce, server_id = (str(body.get(k, "")) for k in ("id", "nonce", "server_id"))
    record = device(device_id)
    if record["server_id"] != server_id:
        raise Refused(403, "ACCESS_REVOKED")
    if not nonces.take(device_id, nonce):
        raise Refused(403, "NONCE_INVALID")
    if not control.verify(record["device_key"], f"lease\n{device_id}\n{nonce}\nserver:{server_id}",
                          str(body.get("signature", ""))):
        raise Refused(403, "DEVICE_PROOF_REJECTED")
    return {"lease_seconds": control.LEASE_SECONDS}


def manifest():
    build = (REPO / "src/main/java/ru/syderix/BuildConfig.java").read_text()
    code = int(re.search(r"VERSION_CODE = (\d+)", build).group(1)) + 1
    name = re.sub(r"\d+$", lambda m: str(int(m.group()) + 1), re.search(r'VERSION_NAME = "([^"]*)"', build).group(1))
    return {"version_code": code, "version_name": name, "notes": "Исправления ошибок и улучшения стабильности.",
            "apk": f"https://service.example/updates/{APK.name}", "sha256": APK_SHA256}


class Handler(BaseHTTPRequestHandler):
    def end_headers(self):
        # Answers are HTTP/1.0 and the connection closes after each; say so, or OkHttp reuses the closed connection.
        self.send_header("Connection", "close")
        super().end_headers()

    def do_GET(self):
        if control.speed(self, "GET"):
            return
        path = self.path.split("?")[0]
        if path == "/updates/latest.json":
            return control.send_json(self, 200, manifest())
        if path == f"/updates/{APK.name}":
            data = APK.read_bytes()
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        control.send_json(self, 404, {"error": "NOT_FOUND"})

    def do_POST(self):
        if control.speed(self, "POST"):
            return
        try:
            length = int(self.headers.get("Content-Length") or 0)
            if not 0 <= length <= 65536:
                raise Refused(413, "BAD_REQUEST")
            raw = self.rfile.read(length)
            if not limit.allow(self.client_address[0]):
                raise Refused(429, "RATE_LIMITED")
            try:
                body = json.loads(raw or b"{}")
                assert isinstance(body, dict)
            except (ValueError, AssertionError):
                raise Refused(400, "BAD_REQUEST")
            if self.path == "/v1/servers":
                keys = ("id", "name", "country", "available", "transport")
                answer = {"version": 1, "servers": [{k: s[k] for k in keys if k in s} for s in catalog()]}
            elif self.path == "/v1/device":
                answer = register(body)
            elif self.path == "/v1/challenge":
                device(str(body.get("id", "")))
                answer = {"nonce": nonces.issue(str(body["id"]))}
            elif self.path == "/v1/lease":
                answer = lease(body)
            else:
                raise Refused(404, "NOT_FOUND")
            control.send_json(self, 200, answer)
        except Refused as refused:
            control.send_json(self, refused.status, {"error": refused.code})


def serve():
    global control, nonces, limit, APK_SHA256
    sys.dont_write_bytecode = True  # no __pycache__ in src/main/assets (it would go into the APK)
    spec = importlib.util.spec_from_file_location("control", REPO / "src/main/assets/control.py")
    control = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(control)
    nonces, limit = control.Nonces(), control.RateLimit(120, 60)
    APK_SHA256 = hashlib.sha256(APK.read_bytes()).hexdigest()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(OUT / "server.pem", OUT / "server.key")
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()


if __name__ == "__main__":
    if sys.argv[1:2] == ["revoke"] and len(sys.argv) == 3:
        with devices() as data:
            if sys.argv[2] not in data:
                sys.exit(f"unknown device {sys.argv[2]}")
            data[sys.argv[2]]["revoked"] = True
        print(f"revoked {sys.argv[2]}")
    elif sys.argv[1:] == ["serve"]:
        serve()
    else:
        sys.exit("usage: service.py serve | revoke <device-id>")
