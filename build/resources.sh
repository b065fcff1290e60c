#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/libs (aar, apklib), puts their classes where javac and
# the tests see them, and runs Debian's aapt over the app's and the libraries' resources: it writes the R classes
# (com.synetia.mc and the extra packages) and target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r"
res=() pkgs=(com.synetia.meetcrunch)
for lib in "$T"/libs/*.aar "$T"/libs/*.apklib; do
    [ -e "$lib" ] || continue
    name=$(basename "${lib%.*}")
    dir="$T/libs/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$lib" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
