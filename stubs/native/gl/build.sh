#!/usr/bin/env bash
# Builds the stand-in of the device's GPU into OUTDIR: libMesaGl.so, the JNI side of the GLES20/EGL14
# shadows in stubs/device/standin, over Debian's Mesa (libegl-dev, libgles-dev, libegl-mesa0, libgl1-mesa-dri).
# Usage: build.sh OUTDIR
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$here/gl.c" -o "$out/libMesaGl.so" -lEGL -lGLESv2
