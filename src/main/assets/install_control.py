# SydeRix: installs or updates the users service (control.py) on the owner's server. Reads
# {host, container, api_port, control_source} on stdin and prints {api, certificate_sha256}, or
# {"error": CODE}. The VPN container and its peers are left as they are.
import base64, grp, hashlib, importlib.util, ipaddress, json, os, pwd, re, socket, ssl, subprocess, sys, time

DIR, USER = '/opt/syderix-control', 'syderix-control'
UNIT = '/etc/systemd/system/syderix-control.service'


class Failure(Exception):
    pass


def run(*command):
    try:
        if subprocess.run(command, capture_output=True, timeout=120).returncode:
            raise Failure('INSTALL_FAILED')
    except (OSError, subprocess.TimeoutExpired):
        raise Failure('INSTALL_FAILED')


def write(path, data, mode):
    with open(path, 'w') as out:
        out.write(data)
    os.chmod(path, mode)


def install(request):
    host, container, port, source = (request.get(k) for k in ('host', 'container', 'api_port', 'control_source'))
    if not (isinstance(host, str) and re.fullmatch(r'[a-zA-Z0-9.:-]{1,253}', host)
            and isinstance(container, str) and re.fullmatch(r'[a-zA-Z0-9][a-zA-Z0-9_.-]{0,62}', container)
            and type(port) is int and 1 <= port <= 65535 and isinstance(source, str)):
        raise Failure('BAD_REQUEST')
    source = base64.b64decode(source, validate=True).decode()
    compile(source, 'control.py', 'exec')
    try:
        pwd.getpwnam(USER)
    except KeyError:
        run('useradd', '--system', '--home-dir', '/nonexistent', '--no-create-home', '--shell', '/usr/sbin/nologin', USER)
    try:
        grp.getgrnam('docker')
        run('usermod', '-aG', 'docker', USER)  # the service adds and removes peers in the container
    except KeyError:
        pass
    user = pwd.getpwnam(USER)
    os.makedirs(DIR + '/data', exist_ok=True)
    os.chmod(DIR, 0o755)
    write(DIR + '/control.py', source, 0o644)
    try:
        with open(DIR + '/config.json') as old:
            previous = json.load(old)
    except (OSError, ValueError):
        previous = {}
    # The certificate is kept while the host stays the same, so issued invitations keep their pin.
    if previous.get('host') != host or not os.path.exists(DIR + '/cert.pem') or not os.path.exists(DIR + '/key.pem'):
        try:
            ipaddress.ip_address(host)
            name = 'IP:' + host
        except ValueError:
            name = 'DNS:' + host
        run('openssl', 'req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:prime256v1', '-nodes',
            '-keyout', DIR + '/key.pem', '-out', DIR + '/cert.pem', '-days', '3650', '-subj', '/CN=SydeRix control',
            '-addext', 'subjectAltName=' + name)
    os.chown(DIR + '/key.pem', 0, user.pw_gid)
    os.chmod(DIR + '/key.pem', 0o640)
    os.chmod(DIR + '/cert.pem', 0o644)
    with open(DIR + '/cert.pem') as cert:
        fingerprint = hashlib.sha256(ssl.PEM_cert_to_DER_cert(cert.read())).hexdigest()
    api = 'https://' + (f'[{host}]' if ':' in host else host) + f':{port}'
    write(DIR + '/config.json', json.dumps({'host': host, 'container': container, 'api_port': port, 'api': api,
                                            'certificate_sha256': fingerprint}), 0o644)
    sys.dont_write_bytecode = True
    spec = importlib.util.spec_from_file_location('control', DIR + '/control.py')
    control = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(control)
    control.connect().close()  # creates the users database
    for path in [DIR + '/data'] + [DIR + '/data/' + name for name in os.listdir(DIR + '/data')]:
        os.chown(path, user.pw_uid, user.pw_gid)
    os.chmod(DIR + '/data', 0o700)
    write(UNIT, '[Unit]\nDescription=SydeRix users service\nAfter=network-online.target docker.service\n\n'
          f'[Service]\nUser={USER}\nExecStart=/usr/bin/python3 {DIR}/control.py serve\nRestart=always\nRestartSec=3\n\n'
          '[Install]\nWantedBy=multi-user.target\n', 0o644)
    run('systemctl', 'daemon-reload')
    run('systemctl', 'enable', USER)
    run('systemctl', 'restart', USER)
    for _ in range(50):
        try:
            socket.create_connection(('127.0.0.1', port), 1).close()
            return {'api': api, 'certificate_sha256': fingerprint}
        except OSError:
            time.sleep(0.2)
    raise Failure('SERVICE_UNAVAILABLE')


try:
    answer = install(json.load(sys.stdin))
except Failure as failure:
    answer = {'error': failure.args[0]}
except (ValueError, AttributeError, SyntaxError):
    answer = {'error': 'BAD_REQUEST'}
print(json.dumps(answer))
