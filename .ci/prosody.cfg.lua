-- The project's own prosody config for the tests: loopback only, no TLS, plain auth (Smack 3.2.1).
-- Its files go under $PROSODY_DIR, which .ci/prosody.sh sets (default: target/prosody).
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
data_path = ENV_PROSODY_DIR .. "/data"
pidfile = ENV_PROSODY_DIR .. "/prosody.pid"
log = { info = ENV_PROSODY_DIR .. "/prosody.log" }
certificates = ENV_PROSODY_DIR
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "chat.tvservice.example"
