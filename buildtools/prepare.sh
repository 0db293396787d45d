#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes into target/classes,
# makes R and the resource APK with Debian's aapt, writes Robolectric's test_config.properties
# and builds the JNI stand-ins of stubs/native (each folder's build.sh, given the output folder) with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/main-src" "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_dirs=() packages=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads only the older forms of these declarations.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_dirs+=("$n")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# App resources first, then the libraries, core ones last.
args=(-S src/main/res)
for n in "${res_dirs[@]}"; do case $n in core-*|appcompat-resources-*) ;; *) args+=(-S "$T/aar/$n/res");; esac; done
for n in "${res_dirs[@]}"; do case $n in appcompat-resources-*) args+=(-S "$T/aar/$n/res");; esac; done
for n in "${res_dirs[@]}"; do case $n in core-*) args+=(-S "$T/aar/$n/res");; esac; done
extra=$(IFS=:; echo "com.cydelor.gallery:com.cydelor.common.ui:${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --custom-package face.swap.changer --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=face.swap.changer
PROPS

mkdir -p "$T/native"
for b in stubs/native/*/build.sh; do if [ -f "$b" ]; then bash "$b" "$T/native"; fi; done
