#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (their classes into
# target/classes, test-scope ones into target/test-classes), then runs aapt once: R for the app and
# for every library package, and the resource apk that Robolectric loads.
set -euo pipefail
framework="$1"
out=target
res=()
packages=()
for aar in "$out"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$out/aars/unpacked/$(basename "$aar" .aar)"
    dest="$out/classes"
    [ "$scope" = test ] && dest="$out/test-classes"
    mkdir -p "$dir" "$dest"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$out/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
    -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
