#!/usr/bin/env bash
# Build helper, run by Maven in generate-sources with the target folder as $1 and the stand-ins'
# keystore password as $2. Unpacks each AAR's classes onto the class paths (main AARs into
# classes, the test-only ones into test-classes), builds the resource apk with Debian's aapt from
# the app's and the AARs' resources, writes the library R classes, Robolectric's test_config and
# the stand-ins' localhost certificate.
set -euo pipefail
target=$1
password=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
stamp=$work/done
sum=$( (cat "$root/pom.xml" "$0" "$root/src/main/AndroidManifest.xml"; find "$root/src/main/res" -type f | sort | xargs cat) | sha256sum | cut -c1-64)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ] && [ -f "$target/resources.apk" ]; then exit 0; fi
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/res" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/stubs"

unpack() { # aar, classes folder
  local aar=$1 into=$2 name
  name=$(basename "$aar" .aar)
  mkdir -p "$work/aar/$name"
  unzip -qo "$aar" -d "$work/aar/$name"
  for jar in "$work/aar/$name/classes.jar" "$work/aar/$name"/libs/*.jar; do
    # META-INF comes along: kotlinc finds top-level functions through its .kotlin_module files.
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$into"
  done
  return 0
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# aapt1 reads neither <id name="x"/> nor attributes newer than its framework (API 29).
resources=()
for dir in "$work"/aar/*/res; do
  [ -d "$dir" ] || continue
  name=$(basename "$(dirname "$dir")")
  cp -r "$dir" "$work/res/$name"
  find "$work/res/$name" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' -e 's# android:lStar="[^"]*"##g' {} +
  resources+=(-S "$work/res/$name")
done
cp -r "$root/src/main/res" "$work/app-res"
find "$work/app-res" -name '*.xml' -exec sed -i -E 's# android:canTakeScreenshot="[^"]*"##g' {} +
sed -E -e 's# android:dataExtractionRules="[^"]*"##g' -e 's# android:foregroundServiceType="[^"]*"##g' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"

# Every package whose R class the AAR classes reference gets its own R.
packages=$(grep -raoh --include='*.class' -E '(androidx|com/google|net/openid)/[a-z0-9_/]+/R\$' "$target/classes" \
  | sed -e 's#/R\$$##' -e 's#/#.#g' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$work/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.apk" -S "$work/app-res" "${resources[@]}" \
  --extra-packages "$packages"
# The committed R.java stays the app's R.
rm -f "$target/generated-sources/r/cyber/leger/R.java"
mkdir -p "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$work/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=cyber.leger
EOF

# The stand-ins serve HTTPS with a certificate made here; the tests and the start trust it.
if [ ! -f "$target/stubs/localhost.p12" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -storetype PKCS12 -keystore "$target/stubs/localhost.p12" \
    -storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
echo "$sum" > "$stamp"
