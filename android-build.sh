#!/usr/bin/env bash
# The Android steps of the build, which Maven has no plug-in for (pom.xml runs this at
# generate-sources, after copying the AARs to target/aar/<scope>): unpack the AARs and put their
# classes on the class path, make R with Debian's aapt, compile stubs/aidl with Debian's aidl, and
# point Robolectric at the manifest and the packaged resources.
set -euo pipefail
t=target
gen=$t/generated-sources
res=()
for aar in $t/aar/*/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */test/*) classes=$t/test-classes ;;
        *) classes=$t/classes ;;
    esac
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p "$gen/r" "$gen/aidl"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages androidx.core:androidx.fragment:androidx.startup:androidx.work \
    -J "$gen/r" -F "$t/resources.ap_"
for aidl in $(find stubs/aidl -name '*.aidl'); do
    aidl --lang=java -pstubs/framework.aidl -Istubs/aidl -o"$gen/aidl" "$aidl"
done
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
