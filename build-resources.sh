#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks the aars' classes, makes every R and the
# resource apk with one aapt call, and writes Robolectric's test_config.properties.
# Usage: build-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
cd "$2"

unpack() { # unpack <aar folder> <classes folder>
    mkdir -p "$2"
    for a in aars/$1/*/*.aar; do
        d=${a%.aar}
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
    done
}
unpack main classes
if [ -d aars/test ]; then unpack test test-classes; fi

res=() pkgs=()
for d in aars/main/*/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.selnobex\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
