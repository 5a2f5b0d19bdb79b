#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run at generate-sources:
# - unpacks the AARs that Maven copied to target/aars into target/classes;
# - links the app's, Capacitor's and the AARs' resources with Debian's aapt against
#   framework-res.apk into the resource packages Robolectric loads: the stable app and the
#   staging variant (package com.cynotia.myspace.staging, as an applicationId suffix gives it);
# - writes the library packages' R classes (the app's R.java is committed, its ids pinned by
#   res/values/public.xml) and the properties that point Robolectric at the packages;
# - builds the update APK for the staging runs: version 1.0.1 of the staging package, signed by
#   a key made here (once, until mvn clean), served from target/update as
#   /download/myspace-1.0.1.apk; the key's certificate is target/update/update.cer.
set -euo pipefail

base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
work=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main

rm -rf "$work/aars" "$target/generated-sources/aapt"
mkdir -p "$work/aars" "$target/classes" "$target/update/download" "$target/generated-sources/aapt" \
    "$target/test-classes/com/android/tools"

resources=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=$work/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 (API 29) reads neither <id name="x"/> nor android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
        resources+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay -J "$target/generated-sources/aapt" --extra-packages "$packages" \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${resources[@]}" -A "$capacitor/assets" \
    -F "$work/app.ap_"
rm "$target/generated-sources/aapt/com/cynotia/myspace/R.java"
# androidx.core reads ColorStateListItem_android_lStar, which API 29 lacks: it takes lStar's index.
sed -i -E 's/( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
    "$target/generated-sources/aapt/androidx/core/R.java"

mkdir -p "$work/staging"
sed 's/com\.cynotia\.myspace\.fileprovider/com.cynotia.myspace.staging.fileprovider/' \
    "$base/src/main/AndroidManifest.xml" > "$work/staging/AndroidManifest.xml"
aapt package -f --auto-add-overlay --rename-manifest-package com.cynotia.myspace.staging \
    -M "$work/staging/AndroidManifest.xml" -I "$framework" "${resources[@]}" -A "$capacitor/assets" \
    -F "$work/staging.ap_"

config='android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cynotia.myspace\n'
printf "$config" "$base/src/main/AndroidManifest.xml" "$work/app.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
printf "$config" "$work/staging/AndroidManifest.xml" "$work/staging.ap_" \
    > "$target/test-classes/com/android/tools/test_config_staging.properties"

# Made once, so the update that a person serves keeps its checksum across builds.
[ -f "$target/update/download/myspace-1.0.1.apk" ] && exit 0
rm -rf "$work/update" && mkdir -p "$work/update"
cat > "$work/update/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.cynotia.myspace.staging" android:versionCode="1000001" android:versionName="1.0.1">
    <uses-sdk android:minSdkVersion="28" />
</manifest>
XML
keytool -genkeypair -keystore "$work/update/update.p12" -storetype PKCS12 -storepass android -alias update \
    -dname CN=update -keyalg RSA -keysize 2048 -validity 3650 2>/dev/null
keytool -exportcert -keystore "$work/update/update.p12" -storepass android -alias update -file "$target/update/update.cer" 2>/dev/null
aapt package -f -M "$work/update/AndroidManifest.xml" -I "$framework" -F "$work/update/unsigned.apk"
apksigner sign --v4-signing-enabled false --ks "$work/update/update.p12" --ks-pass pass:android --out "$target/update/download/myspace-1.0.1.apk" \
    "$work/update/unsigned.apk"
