# Shared by the phone stand-in's commands: where the phone's state lives.
PHONE_DIR=${PHONE_DIR:-/tmp/phone}
PHONE_BIN=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$PHONE_DIR"
touch "$PHONE_DIR/props"
