#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs in target/aar, puts their classes into
# target/classes, links all resources with Debian's aapt into target/resources.ap_ (the APK that
# Robolectric reads), generates the library R classes, and makes the passenger API stand-in's
# certificate for rides.example.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/r
mkdir -p target/classes target/assets "$out"
res_dirs=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name=.../> tags.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
cp "$cap/assets/native-bridge.js" src/main/assets/*.json target/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
  "${res_dirs[@]}" -A target/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F target/resources.ap_
# The app keeps its hand-written R.java.
rm -f "$out/app/zallevo/passageiro/R.java"
if [ ! -f target/rides-example.p12 ]; then
  keytool -genkeypair -keystore target/rides-example.p12 -storetype PKCS12 -storepass changeit \
    -alias rides-example -keyalg RSA -keysize 2048 -validity 3650 -dname CN=rides.example \
    -ext SAN=dns:rides.example -noprompt
fi
