#!/bin/bash
# PFC: starts the stand-in for the chat service, a local prosody XMPP server for runs and tests
# (config: prosody.cfg.lua next to this script; data, log and pid in $PFC_PROSODY_DATA,
# /tmp/pfc-prosody by default). Does nothing but re-register the accounts when 127.0.0.1:5222
# already answers, so it can be run any number of times. Accounts: alice/alicepw, bob/bobpw
# at localhost. Prosody warns when run as root; it runs anyway.

DIR="$(cd "$(dirname "$0")" && pwd)"
CFG="$DIR/prosody.cfg.lua"
export PFC_PROSODY_DATA="${PFC_PROSODY_DATA:-/tmp/pfc-prosody}"

port_open() {
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

mkdir -p "$PFC_PROSODY_DATA"

if port_open; then
	echo "chat server: 127.0.0.1:5222 already answers"
else
	echo "chat server: starting prosody (data in $PFC_PROSODY_DATA)"
	nohup prosody --config "$CFG" >>"$PFC_PROSODY_DATA/prosody.out" 2>&1 </dev/null &
	for i in $(seq 1 60); do
		port_open && break
		sleep 0.5
	done
	if ! port_open; then
		echo "chat server: prosody did not answer on 5222 within 30 s; see $PFC_PROSODY_DATA/prosody.out and prosody.err" >&2
		tail -n 20 "$PFC_PROSODY_DATA/prosody.out" "$PFC_PROSODY_DATA/prosody.err" 2>/dev/null >&2
		exit 1
	fi
	echo "chat server: up on 127.0.0.1:5222"
fi

for acc in "alice alicepw" "bob bobpw"; do
	set -- $acc
	out="$(prosodyctl --config "$CFG" register "$1" localhost "$2" 2>&1)"
	rc=$?
	if [ $rc -ne 0 ] && ! echo "$out" | grep -qi "exists"; then
		echo "chat server: could not register $1@localhost: $out" >&2
		exit 1
	fi
done
echo "chat server: accounts alice@localhost, bob@localhost ready"
