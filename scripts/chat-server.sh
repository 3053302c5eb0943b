#!/bin/bash
# Stands in for the app's chat server set-up (the real service ran its own XMPP server):
# Debian's prosody on 127.0.0.1:5222, STARTTLS required, service name "localhost", with a
# self-signed certificate that the app's JVM trusts through <state>/truststore.jks ("changeit").
# Needs prosody, openssl and keytool installed. Usage: chat-server.sh start|stop  (state dir: $AVIV_PROSODY_DIR,
# default /tmp/aviv-prosody). Prints the config path for -Daviv.prosody.config.
set -e
D=${AVIV_PROSODY_DIR:-/tmp/aviv-prosody}; CFG=$D/prosody.cfg.lua; PID=$D/prosody.pid
case "$1" in
start)
	mkdir -p $D/data $D/certs
	if [ ! -f $D/certs/localhost.crt ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
			-keyout $D/certs/localhost.key -out $D/certs/localhost.crt 2>/dev/null
		rm -f $D/truststore.jks
		keytool -importcert -noprompt -storetype JKS -alias localhost -file $D/certs/localhost.crt -keystore $D/truststore.jks -storepass changeit >/dev/null 2>&1
	fi
	MODS=""
	for m in roster saslauth tls disco ping posix offline lastactivity smacks; do
		[ -e /usr/lib/prosody/modules/mod_$m.lua ] || [ -d /usr/lib/prosody/modules/mod_$m ] && MODS="$MODS \"$m\";"
	done
	cat > $CFG <<CFGEOF
run_as_root = true
pidfile = "$PID"
data_path = "$D/data"
log = { info = "$D/prosody.log" }
certificates = "$D/certs"
modules_enabled = {$MODS }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = true
authentication = "internal_hashed"
VirtualHost "localhost"
	ssl = { certificate = "$D/certs/localhost.crt", key = "$D/certs/localhost.key" }
CFGEOF
	if [ -f $PID ] && kill -0 $(cat $PID) 2>/dev/null; then echo "already running" >&2; echo $CFG; exit 0; fi
	nohup prosody --config $CFG -F >$D/prosody.out 2>&1 &
	echo $! > $PID
	for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && { echo $CFG; exit 0; }; sleep 0.2; done
	echo "prosody did not open 5222; see $D/prosody.out $D/prosody.log" >&2; exit 1;;
stop)
	[ -f $PID ] && kill $(cat $PID) 2>/dev/null; rm -f $PID; echo stopped;;
*) echo "usage: $0 start|stop" >&2; exit 2;;
esac
