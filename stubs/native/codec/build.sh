#!/usr/bin/env bash
# Builds the stand-ins of the codec natives into OUTDIR: libCodecEngine.so, the JNI methods of
# com.cydelor.nativecodec over Debian's FFmpeg libraries, and the empty libbzffmpeg.so and libbzffmpegcmd.so.
# Usage: build.sh OUTDIR
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
libs="libavformat libavcodec libswscale libswresample libavutil"
# shellcheck disable=SC2046
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags $libs) \
  "$here"/{editor,decoder,encoder,muxer,demuxer}.c -o "$out/libCodecEngine.so" $(pkg-config --libs $libs) -lpthread
for name in bzffmpeg bzffmpegcmd; do gcc -shared -fPIC "$here/empty.c" -o "$out/lib$name.so"; done
