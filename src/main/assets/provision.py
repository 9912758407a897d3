# SydeRix: adds this device's AmneziaWG public key as a peer of the owner's container, creating the
# container first when asked. Reads {public_key, host, container, vpn_port, install} on stdin and
# prints {"config": ...} with the placeholder CLIENT_PRIVATE_KEY, or {"error": CODE}.
import json, re, secrets, subprocess, sys

CONF = '/opt/amnezia/awg/awg0.conf'  # the AmneziaWG config inside the container
IMAGE = 'amneziavpn/amnezia-wg'
OBFUSCATION = ('Jc', 'Jmin', 'Jmax', 'S1', 'S2', 'H1', 'H2', 'H3', 'H4')


class Failure(Exception):
    pass


def docker(*args, stdin='', check=True):
    try:
        result = subprocess.run(['docker', *args], input=stdin, capture_output=True, text=True, timeout=600)
    except (OSError, subprocess.TimeoutExpired):
        raise Failure('ENGINE_UNAVAILABLE')
    if check and result.returncode:
        raise Failure('ENGINE_COMMAND_FAILED')
    return result if not check else result.stdout


def engine(container, *command, stdin=''):
    return docker('exec', '-i', container, *command, stdin=stdin)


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


def create(container, port):
    # The container brings awg0 up from its config whenever it starts; the first time the config
    # is written and brought up right after.
    docker('run', '-d', '--name', container, '--restart', 'unless-stopped', '--cap-add', 'NET_ADMIN',
           '--cap-add', 'SYS_MODULE', '--device', '/dev/net/tun', '--sysctl', 'net.ipv4.ip_forward=1',
           '-p', f'{port}:{port}/udp', IMAGE, 'sh', '-c', f'awg-quick up {CONF}; exec sleep infinity')
    s1 = 15 + secrets.randbelow(136)
    s2 = 15 + secrets.randbelow(136)
    if s1 + 56 == s2:
        s2 += 1
    headers = set()
    while len(headers) < 4:
        headers.add(5 + secrets.randbelow(2 ** 31 - 5))
    nat = '-t nat {} POSTROUTING -s 10.8.1.0/24 -o eth0 -j MASQUERADE'
    interface = {'PrivateKey': engine(container, 'awg', 'genkey').strip(), 'Address': '10.8.1.1/24',
                 'ListenPort': port, 'Jc': 3 + secrets.randbelow(8), 'Jmin': 50, 'Jmax': 1000, 'S1': s1, 'S2': s2,
                 **{f'H{i + 1}': h for i, h in enumerate(sorted(headers))},
                 'PostUp': 'iptables ' + nat.format('-A'), 'PostDown': 'iptables ' + nat.format('-D')}
    engine(container, 'tee', CONF, stdin=render([('[Interface]', interface)]))
    engine(container, 'awg-quick', 'up', CONF)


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


def provision(request):
    key, host, container, port = (request.get(k) for k in ('public_key', 'host', 'container', 'vpn_port'))
    if not (isinstance(key, str) and re.fullmatch(r'[A-Za-z0-9+/]{43}=', key)
            and isinstance(host, str) and re.fullmatch(r'[a-zA-Z0-9.:-]{1,253}', host)
            and isinstance(container, str) and re.fullmatch(r'[a-zA-Z0-9][a-zA-Z0-9_.-]{0,62}', container)
            and type(port) is int and 1 <= port <= 65535):
        raise Failure('BAD_REQUEST')
    if docker('inspect', container, check=False).returncode:
        if request.get('install') is not True:
            raise Failure('CONTAINER_NOT_FOUND')
        create(container, port)
    interface, address = add_peer(container, key)
    server_key = engine(container, 'awg', 'pubkey', stdin=interface['PrivateKey'] + '\n').strip()
    endpoint = (f'[{host}]' if ':' in host else host) + f':{port}'
    return {'config': '\n'.join(['[Interface]', 'PrivateKey = CLIENT_PRIVATE_KEY', f'Address = {address}/32',
                                 'DNS = 1.1.1.1, 1.0.0.1'] + [f'{k} = {interface[k]}' for k in OBFUSCATION] +
                                ['', '[Peer]', f'PublicKey = {server_key}', f'Endpoint = {endpoint}',
                                 'AllowedIPs = 0.0.0.0/0', 'PersistentKeepalive = 25']) + '\n'}


try:
    answer = provision(json.load(sys.stdin))
except Failure as failure:
    answer = {'error': failure.args[0]}
except (ValueError, AttributeError):
    answer = {'error': 'BAD_REQUEST'}
except (KeyError, IndexError):  # the container's config lacks what an AmneziaWG config holds
    answer = {'error': 'ENGINE_COMMAND_FAILED'}
print(json.dumps(answer))
