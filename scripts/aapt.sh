#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt, run by Maven in generate-sources after the AARs are
# copied: unpacks each AAR, puts its classes where javac and Surefire see them, and writes R for the
# app and each AAR package (target/generated-sources/r) and the resource apk (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
    d="$t/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    fi
    if [ -d "$d/res" ]; then
        # Debian's aapt knows no <id name=".."/> shorthand
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# Robolectric's own AARs: classes on the test classpath only, resources left out
for aar in "$t"/test-aar/*.aar; do
    [ -f "$t/aar/$(basename "$aar")" ] && continue
    d="$t/aar-unpacked/test-$(basename "$aar" .aar)"
    unzip -qo "$aar" classes.jar -d "$d"
    unzip -qo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"
