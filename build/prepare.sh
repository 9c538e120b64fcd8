#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: classes.jar goes into target/classes (so it is on
# every class path), res/ and assets/ go to aapt, which makes R for the app and each library package
# and the binary resources (target/resources.apk) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r
res_args=() ; packages=() ; asset_args=(-A src/main/assets)
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
done
mkdir -p $T/assets
for a in "${asset_args[@]}"; do [ "$a" = -A ] || { [ -d "$a" ] && cp -r "$a"/. $T/assets/; }; done
mkdir -p $T/generated-res/raw
rm -f $T/generated-res/raw/android_zero.db
python3 -c 'import sqlite3,sys; sqlite3.connect(sys.argv[2]).executescript(open(sys.argv[1]).read())' \
  src/main/sql/android_zero.sql $T/generated-res/raw/android_zero.db
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S $T/generated-res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.apk -A $T/assets
