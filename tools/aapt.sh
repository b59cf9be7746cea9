#!/usr/bin/env bash
# Build step called by pom.xml: puts the androidx AARs' classes into target/classes, runs Debian's
# aapt over the app's res/ and the AARs' res/, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
root=$(pwd)
aars=$target/aar
work=$target/aar-unpacked
gen=$target/generated-sources/aapt
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) does not take <id name="x"/>; it takes <item type="id" name="x"/>.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            sed -i -E 's#<id name="([^"]+)"( ?/>|></id>)#<item type="id" name="\1"/>#g' {} +
        args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.fragment's R is committed under src/main/java.
        [ "$pkg" != androidx.fragment ] && packages+=("$pkg")
    fi
done

# Robolectric's own AARs (androidx.test) go on the test class path only.
for aar in "$target"/aar-test/*.aar; do
    [ -f "$aars/$(basename "$aar")" ] && continue
    unzip -q -o -p "$aar" classes.jar > "$work/test-classes.jar"
    unzip -q -o "$work/test-classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$extra"
# The committed R.java is the app's R.
rm -f "$gen/com/zenrevo/jin/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
PROPS
