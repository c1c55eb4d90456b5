#!/usr/bin/env bash
# Builds the JNI libraries of stubs/native (libffmpeg3, libspeex3) into the folder given.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT="$1"; mkdir -p "$OUT"
JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for src in stubs/native/*.c; do
	[ -e "$src" ] || continue
	name=$(basename "$src" .c)
	libs=""; [ "$name" = ffmpeg3 ] && libs=$(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)
	gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$name.so" "$src" $libs
done
