#!/usr/bin/env bash
# Build step (generate-sources): unpack the androidx AARs onto the class path, make R for the app and
# each AAR with Debian's aapt, write the resource APK for Robolectric, and make the stub server's
# self-signed certificate (localhost, 127.0.0.1) with keytool.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  d="${aar%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" ${extra:+--extra-packages "$extra"} -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$t/resources.ap_" \
  "$root/src/main/AndroidManifest.xml" "$root/src/main/assets" > "$t/test-classes/com/android/tools/test_config.properties"
if [ ! -f "$t/stub-server.p12" ]; then
  keytool -genkeypair -keystore "$t/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
  keytool -exportcert -keystore "$t/stub-server.p12" -storepass changeit -alias server -file "$t/stub-server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$t/stub-trust.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$t/stub-server.cer" >/dev/null 2>&1
fi
