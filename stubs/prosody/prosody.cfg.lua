-- PFC: stand-in for the chat service. A local XMPP server (Debian's prosody 0.12) for runs and
-- tests, listening on 127.0.0.1 only: c2s 5222 (PLAIN login without TLS, as Smack 3.2.1 needs),
-- no s2s, HTTP upload (XEP-0363) on 5280. Started by stubs/prosody/start.sh, which passes the
-- scratch folder in PFC_PROSODY_DATA.

local data = os.getenv("PFC_PROSODY_DATA") or "/tmp/pfc-prosody"

daemonize = false
-- root is refused otherwise; prosody still warns about it
run_as_root = true
certificates = data
pidfile = data .. "/prosody.pid"
data_path = data
log = {
	info = data .. "/prosody.log";
	error = data .. "/prosody.err";
}

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
modules_disabled = { "s2s" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"presence";
	"vcard";
	"ping";
}

http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_external_url = "http://127.0.0.1:5280/"
-- uploads are served under that address, which names no host of its own
http_default_host = "upload.localhost"

VirtualHost "localhost"

Component "upload.localhost" "http_file_share"
