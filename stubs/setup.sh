#!/usr/bin/env bash
# Setup of the stand-ins (run as root): installs the real ClamAV from Debian's packages and
# faketime, points freshclam at stubs/eicar.hdb in place of ClamAV's update server, fetches the
# database once and starts clamd. The GPIO and systemctl stand-ins are in stubs/bin.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

missing=()
for package in clamav clamav-daemon clamdscan clamav-freshclam faketime; do
    dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi

# freshclam reads the file as the clamav user, so it lies where that user can read it.
install -D -m 644 "$here/eicar.hdb" /usr/local/share/clamav-stub/eicar.hdb
cat > /etc/clamav/freshclam.conf <<CONF
DatabaseOwner clamav
DatabaseDirectory /var/lib/clamav
DNSDatabaseInfo no
DatabaseMirror localhost
ExcludeDatabase main
ExcludeDatabase daily
ExcludeDatabase bytecode
DatabaseCustomURL file:///usr/local/share/clamav-stub/eicar.hdb
NotifyClamd /etc/clamav/clamd.conf
CONF
freshclam

mkdir -p /run/clamav
chown clamav:clamav /run/clamav
pgrep -x clamd >/dev/null || clamd
