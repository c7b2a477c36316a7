#!/usr/bin/env bash
# Does with Debian's aapt what the Android Gradle plugin would do for this app: puts every AAR's
# classes on the class path, makes R for com.raltazo.app and for every library package that has
# resources, the resource APK (with the assets) that Robolectric reads, and BuildConfig.
set -euo pipefail
version="$1"
framework="$2"
cd "$(dirname "$0")/.."
t=target
w=$t/android
gen=$t/generated-sources/android
rm -rf "$w" "$gen"
mkdir -p "$w/aar" "$w/lstar/res/values" "$gen/com/raltazo/app" "$t/classes" "$t/test-classes"

packages=()
res_dirs=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$w/aar/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  out=$t/test-classes
  [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  done
  if [ "$out" = "$t/classes" ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    # aapt v1 does not know aapt2's <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res_dirs+=(-S "$d/res")
  fi
done

# android:lStar (API 31) is missing from Debian's API 29 framework-res: a tiny "android" package
# declares it with its real id.
cat > "$w/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$w/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$w/lstar/AndroidManifest.xml" -S "$w/lstar/res" -I "$framework" -F "$w/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
  -I "$framework" -I "$w/lstar.apk" -J "$gen" -F "$t/resources.ap_" --extra-packages "$extra" \
  2>&1 | { grep -v -e "entry index(1607) is beyond" -e "nothing matches overlay file" || true; }

cat > "$gen/com/raltazo/app/BuildConfig.java" <<JAVA
package com.raltazo.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "$version";
    public static final String GOOGLE_WEB_CLIENT_ID = "${HOPSIGNAL_GOOGLE_WEB_CLIENT_ID:-}";
}
JAVA
