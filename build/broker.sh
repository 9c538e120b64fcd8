#!/usr/bin/env bash
# Starts the message broker that carries the app's live messages (core/MessageService): Debian's
# rabbitmq-server on loopback only (AMQP 127.0.0.1:5672; epmd and the node's own port on 127.0.0.1),
# with the virtual host "messaging" and the login the settings kaman.amqp.user/password give (the
# console's and the tests' defaults kaman/kaman; KAMAN_AMQP_USER/KAMAN_AMQP_PASSWORD name others).
# Installs the package when it is missing. Needs root (apt-get, rabbitmqctl). Safe to run again.
set -euo pipefail
user=${KAMAN_AMQP_USER:-kaman}
pass=${KAMAN_AMQP_PASSWORD:-kaman}
if [ "$(id -u)" != 0 ]; then
  echo "build/broker.sh: needs root to install and start rabbitmq-server (sudo build/broker.sh)" >&2
  exit 1
fi
if ! command -v rabbitmq-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
fi
export RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 ERL_EPMD_ADDRESS=127.0.0.1
export RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  # A node the package started on every interface gives way to the loopback one.
  rabbitmqctl -q -n "rabbit@$(hostname -s)" stop >/dev/null 2>&1 || true
  rabbitmq-server -detached
  for _ in $(seq 60); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 1; done
fi
rabbitmqctl -q await_startup --timeout 120
rabbitmqctl -q list_vhosts | grep -qx messaging || rabbitmqctl -q add_vhost messaging
rabbitmqctl -q add_user "$user" "$pass" >/dev/null 2>&1 || rabbitmqctl -q change_password "$user" "$pass"
rabbitmqctl -q set_permissions -p messaging "$user" '.*' '.*' '.*'
echo "rabbitmq-server runs on 127.0.0.1:5672 (vhost messaging, user $user)" >&2
