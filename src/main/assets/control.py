"""SydeRix control plane on the owner's server.

`control.py admin` reads one JSON request on stdin and prints one JSON answer (run as root over SSH).
`control.py serve` is the HTTPS API for invited users (run by syderix-control.service).
Importing the module has no side effects; verify, Nonces, LEASE_SECONDS, RateLimit, send_json and
speed are also used by other servers that import this file.
"""
import base64, hashlib, json, os, re, secrets, sqlite3, ssl, subprocess, sys, tempfile, threading, time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DIR = '/opt/syderix-control'
CONFIG, CERT, KEY, DB = DIR + '/config.json', DIR + '/cert.pem', DIR + '/key.pem', DIR + '/data/users.db'
CONF = '/opt/amnezia/awg/awg0.conf'  # the AmneziaWG config inside the container
OBFUSCATION = ('Jc', 'Jmin', 'Jmax', 'S1', 'S2', 'H1', 'H2', 'H3', 'H4')
LEASE_SECONDS = 60
INVITE_SECONDS = 24 * 3600
ONLINE_SECONDS = 180
SPEED_MAX = 64 * 1024 * 1024
# DER prefix of an X.509 SubjectPublicKeyInfo holding an uncompressed EC P-256 point.
P256_SPKI = bytes.fromhex('3059301306072a8648ce3d020106082a8648ce3d030107034200')
STATUS = {'INVITATION_EXPIRED': 410, 'INVITATION_ALREADY_USED': 409, 'DEVICE_PROOF_REJECTED': 403,
          'ACCESS_REVOKED': 403, 'INVALID_INVITATION': 404, 'RATE_LIMITED': 429,
          'ENGINE_UNAVAILABLE': 503, 'ENGINE_COMMAND_FAILED': 503, 'SERVICE_UNAVAILABLE': 503}


class Failure(Exception):
    def __init__(self, code):
        super().__init__(code)
        self.code = code


def verify(device_key_b64, text, signature_b64):
    """True when signature_b64 (Base64 DER SHA256withECDSA of text) verifies with the P-256 key."""
    try:
        key = base64.b64decode(device_key_b64, validate=True)
        signature = base64.b64decode(signature_b64, validate=True)
    except (ValueError, TypeError):
        return False
    if len(key) != 91 or not key.startswith(P256_SPKI) or not signature:
        return False
    pem = '-----BEGIN PUBLIC KEY-----\n' + base64.b64encode(key).decode() + '\n-----END PUBLIC KEY-----\n'
    with tempfile.TemporaryDirectory() as folder:
        paths = [os.path.join(folder, name) for name in ('key.pem', 'signature', 'text')]
        for path, data in zip(paths, (pem.encode(), signature, text.encode())):
            with open(path, 'wb') as out:
                out.write(data)
        return subprocess.run(['openssl', 'dgst', '-sha256', '-verify', paths[0], '-signature', paths[1],
                               paths[2]], capture_output=True).returncode == 0


class Nonces:
    """One-time nonces (43 Base64url characters) bound to a key, valid for `seconds`."""
    def __init__(self, seconds=60):
        self.seconds, self.items, self.lock = seconds, {}, threading.Lock()

    def issue(self, key):
        nonce, now = secrets.token_urlsafe(32), time.monotonic()
        with self.lock:
            self.items = {n: item for n, item in self.items.items() if item[1] > now}
            self.items[nonce] = (key, now + self.seconds)
        return nonce

    def take(self, key, nonce):
        with self.lock:
            item = self.items.pop(nonce, None)
        return item is not None and item[0] == key and item[1] > time.monotonic()


class RateLimit:
    """At most `limit` calls per key within a sliding window of `window_seconds`."""
    def __init__(self, limit, window_seconds):
        self.limit, self.window, self.hits, self.lock = limit, window_seconds, {}, threading.Lock()

    def allow(self, key):
        now = time.monotonic()
        with self.lock:
            if len(self.hits) > 10000:
                self.hits = {k: v for k, v in self.hits.items() if v and v[-1] > now - self.window}
            hits = [t for t in self.hits.get(key, []) if t > now - self.window]
            allowed = len(hits) < self.limit
            if allowed:
                hits.append(now)
            self.hits[key] = hits
            return allowed


SPEED = RateLimit(40, 60)
API = RateLimit(120, 60)
NONCES = Nonces()
ENROLL = threading.Lock()


def send_json(handler, status, obj):
    body = json.dumps(obj).encode()
    handler.send_response(status)
    handler.send_header('Content-Type', 'application/json')
    handler.send_header('Content-Length', str(len(body)))
    handler.send_header('Cache-Control', 'no-store')
    handler.end_headers()
    handler.wfile.write(body)


def speed(handler, method):
    """Answers GET /speed/down?bytes=N and POST /speed/up; False when the path is not a speed path."""
    url = urllib.parse.urlsplit(handler.path)
    if url.path not in ('/speed/down', '/speed/up'):
        return False
    if not SPEED.allow(handler.client_address[0]):
        send_json(handler, 429, {'error': 'RATE_LIMITED'})
    elif url.path == '/speed/down' and method == 'GET':
        try:
            size = int(urllib.parse.parse_qs(url.query).get('bytes', ['0'])[0])
        except ValueError:
            size = -1
        if not 0 <= size <= SPEED_MAX:
            send_json(handler, 400, {'error': 'BAD_REQUEST'})
            return True
        handler.send_response(200)
        handler.send_header('Content-Type', 'application/octet-stream')
        handler.send_header('Content-Length', str(size))
        handler.send_header('Cache-Control', 'no-store')
        handler.end_headers()
        block = os.urandom(65536)
        while size > 0:
            handler.wfile.write(block[:size])
            size -= min(size, len(block))
    elif url.path == '/speed/up' and method == 'POST':
        try:
            size = int(handler.headers.get('Content-Length', ''))
        except ValueError:
            size = -1
        if not 0 <= size <= SPEED_MAX:
            send_json(handler, 411 if size < 0 else 413, {'error': 'BAD_REQUEST'})
            return True
        left = size
        while left > 0:
            data = handler.rfile.read(min(left, 65536))
            if not data:
                break
            left -= len(data)
        send_json(handler, 200, {'received': size - left})
    else:
        send_json(handler, 405, {'error': 'METHOD_NOT_ALLOWED'})
    return True


# --- the container engine: docker with the AmneziaWG interface awg0 inside the container ---

def engine(container, *command, stdin=''):
    try:
        result = subprocess.run(['docker', 'exec', '-i', container, *command], input=stdin,
                                capture_output=True, text=True, timeout=60)
    except (OSError, subprocess.TimeoutExpired):
        raise Failure('ENGINE_UNAVAILABLE')
    if result.returncode:
        raise Failure('ENGINE_COMMAND_FAILED')
    return result.stdout


def parse(text):
    sections = []
    for line in text.splitlines():
        line = line.strip()
        if line.startswith('['):
            sections.append((line, {}))
        elif '=' in line and sections and not line.startswith('#'):
            name, value = line.split('=', 1)
            sections[-1][1][name.strip()] = value.strip()
    return sections


def render(sections):
    return ''.join(name + '\n' + ''.join(f'{k} = {v}\n' for k, v in values.items()) + '\n'
                   for name, values in sections)


def add_peer(container, key):
    """Keeps the peer in the container's config (next free address) and in the engine."""
    sections = parse(engine(container, 'cat', CONF))
    interface = sections[0][1]
    peers = {values.get('PublicKey'): values.get('AllowedIPs', '').split('/')[0] for _, values in sections[1:]}
    address = peers.get(key)
    if not address:
        own = interface['Address'].split('/')[0]
        net = own.rsplit('.', 1)[0]
        free = [f'{net}.{n}' for n in range(2, 255) if f'{net}.{n}' not in set(peers.values()) | {own}]
        if not free:
            raise Failure('NO_FREE_ADDRESS')
        address = free[0]
        sections.append(('[Peer]', {'PublicKey': key, 'AllowedIPs': address + '/32'}))
        engine(container, 'tee', CONF, stdin=render(sections))
    engine(container, 'awg', 'set', 'awg0', 'peer', key, 'allowed-ips', address + '/32')
    return interface, address


def remove_peer(container, key):
    sections = parse(engine(container, 'cat', CONF))
    kept = [s for s in sections if s[1].get('PublicKey') != key or s[0] != '[Peer]']
    if len(kept) != len(sections):
        engine(container, 'tee', CONF, stdin=render(kept))
    engine(container, 'awg', 'set', 'awg0', 'peer', key, 'remove')


def client_config(container, interface, address, host):
    server_key = engine(container, 'awg', 'pubkey', stdin=interface['PrivateKey'] + '\n').strip()
    endpoint = (f'[{host}]' if ':' in host else host) + ':' + interface['ListenPort']
    return '\n'.join(['[Interface]', 'PrivateKey = CLIENT_PRIVATE_KEY', f'Address = {address}/32',
                      'DNS = 1.1.1.1, 1.0.0.1'] + [f'{k} = {interface[k]}' for k in OBFUSCATION] +
                     ['', '[Peer]', f'PublicKey = {server_key}', f'Endpoint = {endpoint}',
                      'AllowedIPs = 0.0.0.0/0', 'PersistentKeepalive = 25']) + '\n'


# --- users ---

def config():
    with open(CONFIG) as source:
        return json.load(source)


def connect():
    db = sqlite3.connect(DB, timeout=15)
    db.execute('CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, name TEXT NOT NULL, '
               'state TEXT NOT NULL, invite_hash TEXT NOT NULL, expires INTEGER NOT NULL, '
               'created INTEGER NOT NULL, device_key TEXT, public_key TEXT, address TEXT, '
               'lease_until INTEGER NOT NULL DEFAULT 0, upload INTEGER NOT NULL DEFAULT 0, '
               'download INTEGER NOT NULL DEFAULT 0, seen_rx INTEGER NOT NULL DEFAULT 0, '
               'seen_tx INTEGER NOT NULL DEFAULT 0, revoke_pending INTEGER NOT NULL DEFAULT 0)')
    db.commit()
    return db


def field(body, name, pattern):
    value = body.get(name)
    if not isinstance(value, str) or not re.fullmatch(pattern, value):
        raise Failure('BAD_REQUEST')
    return value


UUID = r'[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}'
B64 = r'[A-Za-z0-9+/]{1,400}={0,2}'
NONCE = r'[A-Za-z0-9_-]{43}'


def sync(db, cfg):
    """Adds the engine's traffic counters to the users' totals and removes peers without a lease.
    Answers {public_key: latest_handshake} of the peers in the engine."""
    live = {}
    for line in engine(cfg['container'], 'awg', 'show', 'awg0', 'dump').splitlines()[1:]:
        f = line.split('\t')
        if len(f) >= 8:
            live[f[0]] = (int(f[4]), int(f[5]), int(f[6]))
    now = time.time()
    for uid, key, state, lease, seen_rx, seen_tx in db.execute(
            'SELECT id, public_key, state, lease_until, seen_rx, seen_tx FROM users WHERE public_key IS NOT NULL'
    ).fetchall():
        if key not in live:
            continue
        _, rx, tx = live[key]
        # Counters that went down were reset by the engine: they count from zero again.
        db.execute('UPDATE users SET upload = upload + ?, download = download + ?, seen_rx = ?, seen_tx = ? '
                   'WHERE id = ? AND seen_rx = ? AND seen_tx = ?',
                   (rx - seen_rx if rx >= seen_rx else rx, tx - seen_tx if tx >= seen_tx else tx, rx, tx,
                    uid, seen_rx, seen_tx))
        if state != 'active' or lease < now:
            engine(cfg['container'], 'awg', 'set', 'awg0', 'peer', key, 'remove')
            db.execute('UPDATE users SET seen_rx = 0, seen_tx = 0 WHERE id = ?', (uid,))
            del live[key]
    db.commit()
    return {key: value[0] for key, value in live.items()}


def list_users(db, cfg, body):
    try:
        live = sync(db, cfg)
    except Failure:
        live = {}
    users = [{'id': uid, 'name': name, 'state': state, 'expires': expires,
              'online': key in live and live[key] > time.time() - ONLINE_SECONDS,
              'upload': upload, 'download': download, 'revoke_pending': pending}
             for uid, name, state, expires, key, upload, download, pending in db.execute(
                 'SELECT id, name, state, expires, public_key, upload, download, revoke_pending '
                 'FROM users ORDER BY created, name')]
    return {'api': cfg['api'], 'users': users}


def create_user(db, cfg, body):
    uid, invite_hash = field(body, 'id', UUID), field(body, 'invite_hash', r'[0-9a-f]{64}')
    name = body.get('name')
    if not isinstance(name, str) or not 1 <= len(name.strip()) <= 64 or not name.isprintable():
        raise Failure('BAD_REQUEST')
    name = name.strip()
    row = db.execute('SELECT expires FROM users WHERE id = ?', (uid,)).fetchone()
    if not row:
        if db.execute("SELECT 1 FROM users WHERE name = ? AND state != 'revoked'", (name,)).fetchone():
            raise Failure('NAME_EXISTS')
        now = int(time.time())
        row = (now + INVITE_SECONDS,)
        db.execute("INSERT INTO users (id, name, state, invite_hash, expires, created) VALUES (?, ?, 'pending', ?, ?, ?)",
                   (uid, name, invite_hash, row[0], now))
        db.commit()
    return {'expires': row[0], 'api': cfg['api'], 'certificate_sha256': cfg['certificate_sha256']}


def revoke_user(db, cfg, body):
    uid = field(body, 'id', UUID)
    row = db.execute('SELECT public_key FROM users WHERE id = ?', (uid,)).fetchone()
    if not row:
        raise Failure('NOT_FOUND')
    db.execute("UPDATE users SET state = 'revoked', revoke_pending = ? WHERE id = ?", (1 if row[0] else 0, uid))
    db.commit()
    if row[0]:
        try:
            remove_peer(cfg['container'], row[0])
        except Failure:
            raise Failure('REVOCATION_PENDING')
        db.execute('UPDATE users SET revoke_pending = 0 WHERE id = ?', (uid,))
        db.commit()
    return {'id': uid, 'state': 'revoked'}


def enroll(db, cfg, body):
    uid, token = field(body, 'id', UUID), field(body, 'token', NONCE)
    public_key = field(body, 'public_key', r'[A-Za-z0-9+/]{43}=')
    device_key, signature = field(body, 'device_key', B64), field(body, 'signature', B64)
    with ENROLL:
        row = db.execute('SELECT name, state, invite_hash, expires, device_key, address FROM users WHERE id = ?',
                         (uid,)).fetchone()
        if not row or hashlib.sha256(token.encode()).hexdigest() != row[2]:
            raise Failure('INVALID_INVITATION')
        name, state, _, expires, used_by, address = row
        if state == 'revoked':
            raise Failure('ACCESS_REVOKED')
        if used_by and used_by != device_key:
            raise Failure('INVITATION_ALREADY_USED')
        if not used_by and expires < time.time():
            raise Failure('INVITATION_EXPIRED')
        if not verify(device_key, '\n'.join(['enroll', uid, token, public_key, device_key]), signature):
            raise Failure('DEVICE_PROOF_REJECTED')
        if used_by:
            interface = parse(engine(cfg['container'], 'cat', CONF))[0][1]
        else:
            interface, address = add_peer(cfg['container'], public_key)
            db.execute("UPDATE users SET state = 'active', device_key = ?, public_key = ?, address = ?, "
                       'lease_until = ? WHERE id = ?',
                       (device_key, public_key, address, int(time.time()) + LEASE_SECONDS, uid))
            db.commit()
        return {'version': 2, 'id': uid, 'name': name,
                'config': client_config(cfg['container'], interface, address, cfg['host'])}


def user_for_lease(db, uid):
    row = db.execute('SELECT state, device_key, public_key, address FROM users WHERE id = ?', (uid,)).fetchone()
    if not row:
        raise Failure('INVALID_INVITATION')
    if row[0] == 'revoked':
        raise Failure('ACCESS_REVOKED')
    if row[0] != 'active':
        raise Failure('NOT_ENROLLED')
    return row


def challenge(db, cfg, body):
    uid = field(body, 'id', UUID)
    user_for_lease(db, uid)
    return {'nonce': NONCES.issue(uid)}


def lease(db, cfg, body):
    uid, nonce = field(body, 'id', UUID), field(body, 'nonce', NONCE)
    server_id = body.get('server_id')
    _, device_key, public_key, address = user_for_lease(db, uid)
    if not NONCES.take(uid, nonce):
        raise Failure('NONCE_INVALID')
    text = f'lease\n{uid}\n{nonce}' + (f'\nserver:{server_id}' if isinstance(server_id, str) else '')
    if not verify(device_key, text, field(body, 'signature', B64)):
        raise Failure('DEVICE_PROOF_REJECTED')
    engine(cfg['container'], 'awg', 'set', 'awg0', 'peer', public_key, 'allowed-ips', address + '/32')
    db.execute('UPDATE users SET lease_until = ? WHERE id = ?', (int(time.time()) + LEASE_SECONDS, uid))
    db.commit()
    return {'lease_seconds': LEASE_SECONDS}


ADMIN = {'list': list_users, 'create': create_user, 'revoke': revoke_user}
ROUTES = {'/v1/enroll': enroll, '/v1/challenge': challenge, '/v1/lease': lease}


class Handler(BaseHTTPRequestHandler):
    timeout = 30

    def log_message(self, *args):
        pass

    def end_headers(self):
        # HTTP/1.0 closes after each answer; saying so keeps clients from reusing the closed connection.
        self.send_header('Connection', 'close')
        super().end_headers()

    def do_GET(self):
        self.answer('GET')

    def do_POST(self):
        self.answer('POST')

    def answer(self, method):
        if speed(self, method):
            return
        if not API.allow(self.client_address[0]):
            return send_json(self, 429, {'error': 'RATE_LIMITED'})
        route = ROUTES.get(self.path) if method == 'POST' else None
        if not route:
            return send_json(self, 404, {'error': 'NOT_FOUND'})
        try:
            size = int(self.headers.get('Content-Length', ''))
            body = json.loads(self.rfile.read(size)) if 0 < size <= 16384 else None
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return send_json(self, 400, {'error': 'BAD_REQUEST'})
        db = connect()
        try:
            send_json(self, 200, route(db, config(), body))
        except Failure as failure:
            send_json(self, STATUS.get(failure.code, 400), {'error': failure.code})
        except (KeyError, IndexError):  # the container's config lacks what an AmneziaWG config holds
            send_json(self, 503, {'error': 'ENGINE_COMMAND_FAILED'})
        finally:
            db.close()


def expire_peers():
    while True:
        time.sleep(5)
        try:
            db = connect()
            try:
                sync(db, config())
            finally:
                db.close()
        except Exception:
            pass


def serve():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.minimum_version = ssl.TLSVersion.TLSv1_2
    context.load_cert_chain(CERT, KEY)
    server = ThreadingHTTPServer(('', config()['api_port']), Handler)
    server.daemon_threads = True
    # The TLS handshake runs in the request's thread, so a slow client cannot stall accept().
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.handle_error = lambda request, address: None
    threading.Thread(target=expire_peers, daemon=True).start()
    server.serve_forever()


def admin():
    try:
        body = json.load(sys.stdin)
        action = ADMIN[body['action']]
    except (ValueError, KeyError, TypeError):
        print(json.dumps({'error': 'BAD_REQUEST'}))
        return 1
    db = connect()
    try:
        print(json.dumps(action(db, config(), body)))
        return 0
    except Failure as failure:
        print(json.dumps({'error': failure.code}))
        return 1
    finally:
        db.close()


if __name__ == '__main__':
    if sys.argv[1:] == ['serve']:
        serve()
    elif sys.argv[1:] == ['admin']:
        sys.exit(admin())
    else:
        sys.exit('usage: control.py admin|serve')
