#!/usr/bin/env bash
# Android resources for the Maven build (pom.xml runs it in generate-sources with every AAR
# dependency as an argument): unpacks each AAR, puts its classes into target/classes, runs
# Debian's aapt over the app's and the AARs' resources, compiles the R classes and writes the
# test_config.properties through which Robolectric finds the manifest and the resource APK.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes" "$out/tmp" "$out/test-classes/com/android/tools"

res=()
packages=com.solritia.privacypolicylibrary
for aar in "$@"; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/r" -F "$out/resources.ap_" --extra-packages "$packages"
javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=ru.solritia.drinkorpourwatersimulator
EOF
