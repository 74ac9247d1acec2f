#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes, or target/test-classes for the test AARs), links the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_ and R classes, and writes the
# test_config.properties through which Robolectric finds that apk, the manifest and the assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/assets" "$T/generated-sources/r"

unpack() { # $1 = aar, $2 = folder the classes go to
  local dir="$T/aar/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  # aapt v1 does not know <id name="x"/> in values files (lifecycle, savedstate)
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  echo "$dir"
}

RES_ARGS=(-S src/main/res)
PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
  dir=$(unpack "$aar" "$T/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then PACKAGES+=("$pkg"); fi
done
for aar in "$T"/aars/test/*.aar; do
  if [ -f "$aar" ]; then unpack "$aar" "$T/test-classes" > /dev/null; fi
done

EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --custom-package com.blumedialab.allradio \
  --extra-packages "$EXTRA" -F "$T/resources.ap_"

ABS=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$ABS/$T/resources.ap_
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_merged_assets=$ABS/$T/assets
android_custom_package=com.blumedialab.allradio
PROPS
