#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths and makes R
# for the app and for every library package with Debian's aapt (v1).
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
project=$1
target=$2
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

# unzip exits 11 when nothing matched (an AAR with no classes.jar or no res/, a jar of META-INF only).
unzip_some() { unzip -qo "$@" || [ $? -eq 11 ]; }

res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip_some "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" || [ $? -eq 11 ]
    if [ -f "$dir/classes.jar" ]; then
        if [ -f "$target/aar/main/$name.aar" ]; then
            unzip_some "$dir/classes.jar" -d "$target/classes"
        else
            unzip_some "$dir/classes.jar" -d "$target/test-classes"
        fi
    fi
    [ -f "$target/aar/main/$name.aar" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

assets=()
[ -d "$project/src/main/assets" ] && assets=(-A "$project/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
