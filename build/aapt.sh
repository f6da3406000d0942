#!/bin/sh
# Unpacks the support library AARs onto the class paths and runs Debian's aapt:
# R.java for miveren.hclock, miveren.hlibs and each AAR package, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES="" PKGS="miveren.hlibs"
for scope in compile test; do
    [ -d "$T/aar/$scope" ] || continue
    [ "$scope" = compile ] && OUT="$T/classes" || OUT="$T/test-classes"
    for aar in "$T/aar/$scope"/*.aar; do
        x="$T/aar-x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$x"
        for jar in "$x/classes.jar" "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$OUT" -x 'META-INF/*'
        done
        [ "$scope" = compile ] || continue
        [ -d "$x/res" ] && RES="$RES -S $x/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
        [ -n "$p" ] && PKGS="$PKGS:$p"
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=miveren.hclock
PROPS
