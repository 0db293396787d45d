#!/usr/bin/env bash
# Builds the face-tracker stand-ins (each source says at its top what it stands in for) into OUTDIR
# under the names RtFaceTracker and HairTracker load: libRtTracker.so, libRtFacialOutline.so,
# libHairTracker.so. Needs gcc, g++ and Debian's libopencv-{core,imgproc,objdetect}-dev + opencv-data.
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
jni=(-I"$jdk/include" -I"$jdk/include/linux")
mkdir -p "$out"
fresh() { [ "$out/$1" -nt "$here/$2" ] && [ "$out/$1" -nt "$here/build.sh" ]; }
fresh libRtTracker.so rt_tracker.cpp || g++ -shared -fPIC -O2 "${jni[@]}" -I/usr/include/opencv4 "$here/rt_tracker.cpp" \
  -o "$out/libRtTracker.so" -lopencv_objdetect -lopencv_imgproc -lopencv_core
fresh libRtFacialOutline.so rt_facial_outline.c || gcc -shared -fPIC -O2 "$here/rt_facial_outline.c" -o "$out/libRtFacialOutline.so"
fresh libHairTracker.so hair_tracker.c || gcc -shared -fPIC -O2 "${jni[@]}" "$here/hair_tracker.c" -o "$out/libHairTracker.so"
