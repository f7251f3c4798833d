#!/usr/bin/env bash
# Unpacks the AndroidX and Cordova libraries that Maven copied into target/libs, puts their classes on
# the class path (target/classes) and links every resource with Debian's aapt into target/app.apk,
# the resource apk that Robolectric loads. Library R classes land in target/gen; the app keeps its own R.java.
set -e
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/gen target/assets && mkdir -p target/aar target/gen target/assets target/classes
res=() pkgs=com.getcapacitor.android
for f in target/libs/*; do
  d=target/aar/$(basename "$f")
  case $f in *.aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); fi;;
  *) unzip -qo "$f" -d target/classes;;
  esac
done
# This aapt reads neither <id name=".."/> in values nor the API 31 attribute android:lStar.
sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' target/aar/*/res/values*/*.xml
cp -r $cap/assets/. src/main/assets/. target/assets
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages $pkgs -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.apk
rm target/gen/com/quanorex/chatai/R.java
sed -i 's/\( *public static int ColorStateListItem_\)lStar = \(.*\)/&\n\1android_lStar = \2/' target/gen/androidx/core/R.java
mkdir -p target/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/app.apk" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
