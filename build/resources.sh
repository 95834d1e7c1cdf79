#!/usr/bin/env bash
# The resource step of the build (run by Maven in generate-sources, from the project's folder):
# puts the classes of the unpacked AARs on the class paths, compiles the app's res together with the
# libraries' res with Debian's aapt into the R classes and the resource apk, and tells Robolectric
# where they are.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# Maven leaves AARs off the class path: their classes go where the compiler and the tests look.
unpack() { # <folder of .aar files> <classes folder>
    mkdir -p "$2"
    for file in "$1"/*.aar; do
        rm -rf "${file%.aar}" && mkdir "${file%.aar}"
        (cd "${file%.aar}" && jar xf "$file")
        [ ! -f "${file%.aar}/classes.jar" ] || (cd "$2" && jar xf "${file%.aar}/classes.jar")
    done
}
unpack "$PWD/$target/aars" "$target/classes"
unpack "$PWD/$target/test-aars" "$target/test-classes"

# Library res, compiled with the app's; aapt (v1) wants <item type="id"> for ids in values files.
rm -rf "$target/aar-res"
res_args=()
packages=()
for aar in "$target"/aars/*/; do
    name=$(basename "$aar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        mkdir -p "$target/aar-res/$name"
        cp -r "$aar/res" "$target/aar-res/$name/"
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$target/aar-res/$name"/res/values*/*.xml 2>/dev/null || true
        res_args+=(-S "$target/aar-res/$name/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Robolectric reads the manifest and the resource apk from here (binary resources mode).
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.syvovo.madcontacts
EOF
