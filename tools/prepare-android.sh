#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after the AARs were copied to target/aar/main (runtime scope)
# and target/aar/all (+ test scope). Unpacks classes.jar (+ libs/*.jar): main AARs -> target/classes, test-only AARs
# -> target/test-classes. aapt: R.java for the app, lime.taxi.key.lib and every AAR package with res -> target/generated-sources/r,
# binary resource table -> target/resources.ap_ (read by Robolectric). Also lays out the filtered source tree.
set -euo pipefail
BASE=${1:-$(pwd)}
T="$BASE/target"
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
OWN_EXTRA_PKGS="lime.taxi.key.lib"      # further R packages of the app's own code
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

# sources: src/main/java, src/main/kotlin and stubs/, less the pom's <exclude> lines -> target/src-filtered
rm -rf "$T/src-filtered"
mkdir -p "$T/src-filtered"
for root in "$BASE/src/main/java" "$BASE/src/main/kotlin" "$BASE/stubs"; do
  if [ -d "$root" ]; then cp -r "$root/." "$T/src-filtered/"; fi
done
sed -n 's|.*<exclude>\(.*\)</exclude>.*|\1|p' "$BASE/pom.xml" | while read -r f; do rm -f "$T/src-filtered/$f"; done

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
S_ARGS=(-S "$BASE/src/main/res")         # the app's res first: it overrides the libraries' (overlays)
PKGS=($OWN_EXTRA_PKGS)
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar-x/$name"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  if [ -f "$T/aar/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  [ "$dest" = "$T/classes" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep . | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${S_ARGS[@]}" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "prepare-android: $(ls "$T"/aar/all/*.aar | wc -l) AARs, R.java for $APP_PKG + $(echo "$EXTRA" | tr : '\n' | wc -l) packages"
