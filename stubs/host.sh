#!/usr/bin/env bash
# Stand-in for the remote Linux host and its HTTP proxy: brings up this machine as the host that
# jalriMex drives over SSH. Debian's openssh-server listens on 127.0.0.1:2222 under a config of its
# own, for an account of its own (so the host's ~/.jalriMex/ folder never meets the local settings
# file ~/.jalriMex), and Debian's tinyproxy listens on 127.0.0.1:8889, allowing CONNECT to port 2222
# with a user and password. Run as root; it can be run again, and returns once both are up.
set -euo pipefail

HOST_USER=jalrimexhost
HOST_PASS=jalrimex-host-pass
SSH_PORT=2222
PROXY_PORT=8889
PROXY_USER=jalrimexproxy
PROXY_PASS=jalrimex-proxy-pass
DIR=/var/tmp/jalriMex-host

if [ ! -x /usr/sbin/sshd ] || [ ! -x /usr/bin/tinyproxy ]; then
	apt-get update -qq
	# A policy-rc.d of our own, where none is, keeps the packages from starting their services.
	own_policy=false
	if [ ! -e /usr/sbin/policy-rc.d ]; then
		printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d
		own_policy=true
	fi
	apt-get install -y -qq openssh-server tinyproxy >/dev/null
	if $own_policy; then rm -f /usr/sbin/policy-rc.d; fi
fi

id "$HOST_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$HOST_USER"
echo "$HOST_USER:$HOST_PASS" | chpasswd
# Each start gives a fresh host: no stand-in daemon left running, no kit or ~/.flexlmrc left behind.
pkill -u "$HOST_USER" || true
host_home=$(getent passwd "$HOST_USER" | cut -d: -f6)
rm -rf "$host_home/.jalriMex" "$host_home/.flexlmrc"

mkdir -p "$DIR" /run/sshd
[ -f "$DIR/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$DIR/host_key"
cat > "$DIR/sshd_config" <<CONF
Port $SSH_PORT
ListenAddress 127.0.0.1
HostKey $DIR/host_key
PidFile $DIR/sshd.pid
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
AllowUsers $HOST_USER
Subsystem sftp internal-sftp
CONF
cat > "$DIR/tinyproxy.conf" <<CONF
User nobody
Group nogroup
Port $PROXY_PORT
Listen 127.0.0.1
Timeout 600
PidFile "$DIR/tinyproxy.pid"
LogFile "$DIR/tinyproxy.log"
LogLevel Connect
Allow 127.0.0.1
BasicAuth $PROXY_USER $PROXY_PASS
ConnectPort $SSH_PORT
CONF
touch "$DIR/tinyproxy.log" && chown nobody "$DIR/tinyproxy.log"

for pidfile in "$DIR/sshd.pid" "$DIR/tinyproxy.pid"; do
	if [ -f "$pidfile" ]; then kill "$(cat "$pidfile")" 2>/dev/null || true; rm -f "$pidfile"; fi
done
sleep 0.5
/usr/sbin/sshd -f "$DIR/sshd_config"
tinyproxy -c "$DIR/tinyproxy.conf"

for port in $SSH_PORT $PROXY_PORT; do
	for _ in $(seq 50); do
		(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
		sleep 0.2
	done
	(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || { echo "port $port is not up" >&2; exit 1; }
done

# jalriMex connects only to a host whose key ~/.ssh/known_hosts holds: this host's key goes there.
mkdir -p ~/.ssh
ssh-keygen -R "[localhost]:$SSH_PORT" >/dev/null 2>&1 || true
echo "[localhost]:$SSH_PORT $(cut -d' ' -f1,2 "$DIR/host_key.pub")" >> ~/.ssh/known_hosts
cat <<INFO
The host is up. Type into the Host tab:
  Host Name: localhost   Port: $SSH_PORT   User: $HOST_USER   Password: $HOST_PASS
  HTTP Proxy (toggle on): Host localhost, Port $PROXY_PORT, User $PROXY_USER, Password $PROXY_PASS
INFO
