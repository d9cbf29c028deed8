#!/bin/bash
# Build step (run by the pom in generate-sources): unpacks the androidx AARs Maven copied to
# target/aars (classes into target/classes, test AARs into target/test-classes), merges their
# resources with src/main/res through aapt v1 into target/resources.ap_ (with the asset folders
# given as arguments), generates their R classes, and writes the config Robolectric reads from
# the test class path.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
    [ -f "$a" ] || continue
    d="$T/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    out="$T/classes"; case "$a" in "$T"/test-aars/*) out="$T/test-classes";; esac
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name=".."/> tag: rewrite it to <item type="id" .../>
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
done
assets=(); for d in "$@"; do assets+=(-A "$d"); done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FW" \
    -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app keeps its committed R.java (public.xml pins the same ids).
rm -f "$T/generated-sources/r/co/callevex/zer0steam/tv/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=co.callevex.zer0steam.tv
CFG
