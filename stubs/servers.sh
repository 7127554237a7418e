#!/usr/bin/env bash
# Stand-in update servers: Debian's nginx on 127.0.0.1:80 serving stubs/www/<host> (see nginx.conf).
#   start        prepare the data, then (re)start nginx; pid, temp files and logs in stubs/run/
#   stop         stop the nginx this script started
#   prepare      rebuild stubs/www from stubs/data without touching nginx
#   sign FILE..  re-sign served files (FILE.sig) after a run or test has rewritten them
# Prepare copies stubs/data, generates the stand-in APK, firmware, image and download files, puts
# each file's md5 in place of "@MD5(path)@" (path relative to the file holding it) and makes every
# .sig with the project's own SignatureTool and the stand-in private key.
set -euo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(dirname "$STUBS")"
WWW="$STUBS/www"
RUN="$STUBS/run"
KEY="$STUBS/keys/kaztelekom_private.der"
CLASSES="$RUN/classes"

# The files whose signatures the code downloads, relative to stubs/www.
SIGNED=(
    launcher-updates.example/launcher/ProviderLauncher.apk.version
    launcher-updates.example/launcher/app_filter.json
    launcher-updates.example/launcher/app_manager.json
    app-updates.example/stb-app/Provider_stb.apk.version
    firmware-updates.example/firmware/firmware_updates_2.json
    fw-updates.example/firmware/google_services.json
    fw-updates.example/firmware/adb_check.json
    updates.example/launcher/backgrounds/backgrounds.properties
)

# A file of SIZE bytes of repeated text standing in for an APK, a firmware image or a download.
generate() {
    local path="$WWW/$1" size="$2"
    mkdir -p "$(dirname "$path")"
    head -c "$size" < <(yes "stand-in file $1") > "$path"
}

# A solid-colour PNG of 320x180 pixels.
png() {
    mkdir -p "$(dirname "$WWW/$1")"
    python3 - "$WWW/$1" "$2" "$3" "$4" <<'EOF'
import struct, sys, zlib
path, r, g, b = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), int(sys.argv[4])
w, h = 320, 180
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
rows = b"".join(b"\0" + bytes((r, g, b)) * w for _ in range(h))
with open(path, "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
EOF
}

fill_md5() {
    local file ref rel sum
    grep -rl '@MD5(' "$WWW" | while read -r file; do
        for ref in $(grep -o '@MD5([^)]*)@' "$file" | sort -u); do
            rel="${ref#@MD5(}"
            rel="${rel%)@}"
            sum="$(md5sum "$(dirname "$file")/$rel" | cut -d' ' -f1)"
            sed -i "s|@MD5($rel)@|$sum|g" "$file"
        done
    done
}

compile_tool() {
    local class="$CLASSES/tv/sybedor/signature_tool/SignatureTool.class"
    if [ ! -f "$class" ] || [ -n "$(find "$ROOT/src/main/java/tv/sybedor/signature_tool" -newer "$class")" ]; then
        mkdir -p "$CLASSES"
        javac -nowarn -d "$CLASSES" "$ROOT"/src/main/java/tv/sybedor/signature_tool/*.java
    fi
}

sign() {
    local file out
    compile_tool
    for file in "$@"; do
        out="$(java -cp "$CLASSES" tv.sybedor.signature_tool.SignatureTool sign "$file" "$KEY" "$file.sig")"
        if [ "$out" != "Create signature: ok" ]; then
            echo "servers.sh: signing $file failed: $out" >&2
            return 1
        fi
    done
}

prepare() {
    rm -rf "$WWW"
    mkdir -p "$WWW"
    cp -r "$STUBS/data/." "$WWW/"
    generate launcher-updates.example/launcher/ProviderLauncher-200.apk 100000
    generate launcher-updates.example/launcher/apps/com.example.tvhelper-3.apk 40000
    generate launcher-updates.example/launcher/speed_test/file_300k.bin 307200
    generate app-updates.example/stb-app/Provider_stb-300.apk 150000
    generate firmware-updates.example/firmware/ttkbox213L/update-20180115.zip 200000
    generate fw-updates.example/firmware/google_services/gms-12000000.apk 60000
    png updates.example/launcher/backgrounds/server_bg_1.png 0 110 110
    png updates.example/launcher/backgrounds/server_bg_2.png 90 40 130
    fill_md5
    local files=()
    for f in "${SIGNED[@]}"; do files+=("$WWW/$f"); done
    sign "${files[@]}"
}

running_pid() {
    local pid
    [ -f "$RUN/nginx.pid" ] || return 1
    pid="$(cat "$RUN/nginx.pid")"
    [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && echo "$pid"
}

stop() {
    local pid
    if pid="$(running_pid)"; then
        kill -QUIT "$pid"
        for _ in $(seq 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
    fi
    rm -f "$RUN/nginx.pid"
}

start() {
    prepare
    stop
    mkdir -p "$RUN/tmp"
    sed -e "s|@STUBS@|$STUBS|g" -e "s|@USER@|$(id -un) $(id -gn)|g" "$STUBS/nginx.conf" > "$RUN/nginx.conf"
    nginx -p "$RUN" -e "$RUN/error.log" -c "$RUN/nginx.conf"
    local status=""
    exec 3<>/dev/tcp/127.0.0.1/80
    printf 'GET /timestamp HTTP/1.0\r\nHost: updates.example\r\n\r\n' >&3
    read -r -t 5 status <&3 || true
    exec 3>&-
    case "$status" in
        "HTTP/1.1 200"*) ;;
        *) echo "servers.sh: the time server does not answer (see $RUN/error.log)" >&2; return 1 ;;
    esac
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    prepare) prepare ;;
    sign) shift; sign "$@" ;;
    *) echo "usage: $0 start|stop|prepare|sign FILE..." >&2; exit 2 ;;
esac
