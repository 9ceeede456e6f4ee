#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied (their
# classes into target/classes, test-only ones into target/test-classes), compiles the app's and
# their resources with Debian's aapt into the resource APK for Robolectric, generates the
# libraries' R classes, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
gen=$t/generated-sources/aapt
rm -rf "$t/aar/unpacked" "$gen"
mkdir -p "$t/aar/unpacked" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=()
packages=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    if [ -f "$t/aar/main/$name.aar" ]; then
        out=$t/classes
        if [ -d "$dir/res" ]; then
            # aapt v1 wants <item type="id" .../> where the AARs write <id .../>.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$gen" --extra-packages "$extra" 2>"$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }
# The app keeps its own R.java, whose numbers res/values/public.xml pins.
rm "$gen/com/zensaria/tvdeploy/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zensaria.tvdeploy
CONFIG
