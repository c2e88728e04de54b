#!/usr/bin/env bash
# Makes R and the resource table with Debian's aapt, and puts the AARs' classes on the class path.
set -euo pipefail
T=${1:-target}
top=$PWD
mkdir -p $T/generated-sources/r $T/classes
args=() pkgs=()
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
done
for d in $(cd $T/aars && pwd)/*/; do
  if [ -d "$d/res" ]; then
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -f "$d/classes.jar" ]; then (cd $T/classes && unzip -qo "$d/classes.jar" -x 'META-INF/*'); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
# Robolectric finds the resource table through this file.
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.eshare.donviewclient\n' \
  "$(cd $T && pwd)/resources.ap_" "$top/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
