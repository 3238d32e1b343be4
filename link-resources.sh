#!/usr/bin/env bash
# Puts the AARs' classes into target/classes and links the app's, Capacitor's and the AARs'
# resources with aapt into target/resources.apk, writing the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/assets target/framework.apk
mkdir -p target/aar target/classes target/assets target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids only as <item type="id">
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=($(grep -o ' package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2))
done
# aapt can't read SDK 35's resources.arsc; SDK 14's links and runs on 35
unzip -qo target/android-all-14.jar resources.arsc AndroidManifest.xml -d target/framework
(cd target/framework && zip -q ../framework.apk resources.arsc AndroidManifest.xml)
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I target/framework.apk -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.apk" > target/test-classes/com/android/tools/test_config.properties
