#!/bin/bash
# Compiles res/ and the libraries' res/ with aapt into target/resources.ap_, writes R classes, and
# puts the libraries' classes beside the project's classes.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/generated-sources/r $out/classes
args=()
pkgs=()
for aar in $out/aars/*.aar; do
  d=$out/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  # aapt reads an id only as <item type="id">
  [ -d "$d/res" ] && args+=(-S "$d/res") \
    && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' {} +
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out/classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/resources.ap_ \
  --extra-packages "$extra"
