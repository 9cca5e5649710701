#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied the AARs
# to target/aar/main (compile+runtime scope) and target/aar/test (test scope).
#   $1 = project basedir, $2 = build directory (target), $3 = app/library package (R's package),
#   $4 = the pom's left-out list (paths below src/main/java that don't compile yet), $5 = the same below src/test/java
set -euo pipefail
base=$1; out=$2; pkg=$3
aar=$out/aar
gen=$out/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

# The compiled sources: src/main/java less the left-out list
rm -rf "$out/src-main"; cp -r "$base/src/main/java" "$out/src-main"
for f in ${4:-}; do rm -rf "${out:?}/src-main/$f"; done
rm -rf "$out/src-test"; cp -r "$base/src/test/java" "$out/src-test"
for f in ${5:-}; do rm -rf "${out:?}/src-test/$f"; done

# Unpack each copied AAR (target/aar/{main,test}/x.aar -> target/aar/{main,test}/x/), then its
# classes.jar (+ libs/*.jar): runtime AARs -> target/classes, test-only AARs -> target/test-classes
unaar() { # $1 = folder of .aar files, $2 = destination class dir
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  return 0
}
unaar "$aar/main" "$out/classes"
unaar "$aar/test" "$out/test-classes"

# Resources: our res first (wins), then every runtime AAR's res as overlay; R.java for us + every AAR package.
# AARs are compiled for aapt2; aapt (v1) rejects the aapt2 shorthand <id name="x"/> -> rewrite to <item type="id"/>
find "$aar/main" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
# aapt (v1) needs <manifest package=...> (AGP 8 style manifests have none) and knows no ${applicationId}
manifest=$out/AndroidManifest.xml
sed "s/\${applicationId}/$pkg/g" "$base/src/main/AndroidManifest.xml" > "$manifest"
tr '\n' ' ' < "$manifest" | grep -qE '<manifest[^>]*[[:space:]]package=' ||
  sed -i "0,/<manifest /s//<manifest package=\"$pkg\" /" "$manifest"
res=(-S "$base/src/main/res")
pkgs=()
for d in "$aar"/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res[@]}" -I "$framework" \
  -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"

# Tell Robolectric (as AGP would) where the manifest and the resource apk are
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
PROPS
