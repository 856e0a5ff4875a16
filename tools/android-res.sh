#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by pom.xml in generate-sources:
# - the AARs' classes.jar (and libs/*.jar) unpacked into target/classes, or into target/test-classes
#   for the AARs only the tests pull (androidx.test);
# - the app's resources packaged with the AARs' resources by Debian's aapt into
#   target/resources.ap_ (Robolectric's resource apk), the libraries' R classes generated into
#   target/generated-sources/r. The app keeps its committed R.java (res/values/public.xml pins it).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar, destination
    local tmp="$T/aar/jars/$(basename "$1" .aar)"
    mkdir -p "$tmp" "$2"
    unzip -o -q "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -o -q "$jar" -x 'META-INF/*' -d "$2" > /dev/null 2>&1
    done
    return 0
}

res_args=()
packages=()
for aar in "$T"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$T/classes"
    dir="$T/aar/res/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -o -q "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither <id name=".."/> in values nor android:lStar (API 31, after the
        # framework-res.apk of API 29): the attr becomes a local android_lStar, so that core's
        # R.styleable.ColorStateListItem_android_lStar still exists.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

gen="$T/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$T/resources.ap_"
rm -f "$gen/com/i3/imoconnect2/R.java"
