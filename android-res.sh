#!/bin/bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied the AAR files to
#   target/aar/*.aar       (compile scope)   -> classes.jar into target/classes, res/ into aapt
#   target/aar-test/*.aar  (test-only, e.g. androidx.test:monitor) -> classes.jar into target/test-classes
# then aapt makes R.java for the app and every library package, and the resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unz() {  # unz ZIP DIR  (unzip if installed, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

res=() pkgs=()
for aar in "$B"/aar/*.aar; do
  d=${aar%.aar}; unz "$aar" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$B/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for aar in "$B"/aar-test/*.aar; do
  d=${aar%.aar}; unz "$aar" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$B/test-classes"
done
rm -rf "$B/classes/META-INF" "$B/test-classes/META-INF"

mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"

# Robolectric (binary resources mode) finds the app through this file on the test class path.
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=nortetec.doubleexposure
PROPS
