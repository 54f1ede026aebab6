#!/usr/bin/env bash
# The Android part of the build, run by Maven before compiling:
# unzips each AAR's classes into the class output, links the app's and the AARs' resources with aapt
# into R sources and resources.ap_, and writes Robolectric's test config pointing at them.
# Usage: link-resources.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1 out=$2 framework=$3
aars=$out/aars
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=$aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x "META-INF/*" >/dev/null
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$out/generated-sources/r"/*
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=zalnono.salescrmpro
PROPS
