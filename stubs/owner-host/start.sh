#!/bin/bash
# Starts the owner's server stand-in: Debian's real sshd on 127.0.0.1:2222, root login by the
# generated key target/stubs/owner/client_key only, with this folder's docker and systemctl
# stand-ins first on the session's PATH. Idempotent: generates what is missing, starts sshd when
# the port is not listening, waits until it listens.
set -e
here=$(cd "$(dirname "$0")" && pwd)
state=$(cd "$here/../.." && pwd)/target/stubs/owner
mkdir -p "$state"
[ -f "$state/host_key" ] || ssh-keygen -q -t ed25519 -N '' -C owner-host -f "$state/host_key"
[ -f "$state/client_key" ] || ssh-keygen -q -t ed25519 -N '' -C owner-root -f "$state/client_key"
cp "$state/client_key.pub" "$state/authorized_keys"
cat >"$state/sshd_config" <<CONFIG
Port 2222
ListenAddress 127.0.0.1
HostKey $state/host_key
PidFile $state/sshd.pid
AuthorizedKeysFile $state/authorized_keys
StrictModes no
PermitRootLogin prohibit-password
PubkeyAuthentication yes
PasswordAuthentication no
KbdInteractiveAuthentication no
UsePAM no
# root's shell start-up files may change PATH, so the session's PATH is set after them.
ForceCommand export PATH=$here:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; exec /bin/sh -c "\$SSH_ORIGINAL_COMMAND"
CONFIG
listening() { (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null; }
if ! listening; then
	mkdir -p /run/sshd  # sshd's privilege separation directory
	/usr/sbin/sshd -f "$state/sshd_config" -E "$state/sshd.log"
fi
for _ in $(seq 100); do listening && exit 0; sleep 0.1; done
echo "owner host stand-in: sshd does not listen on 127.0.0.1:2222, see $state/sshd.log" >&2
exit 1
