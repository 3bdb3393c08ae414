#!/bin/bash
# The Android part of the Maven build (run by pom.xml at generate-sources, from the project root):
# unpacks the AARs, makes R and the resource apk with Debian's aapt, writes Robolectric's
# test_config.properties and builds native-lib for this machine with gcc.
# Arguments: the JDK home (for jni.h) and the wallpapers server that native-lib points at.
set -e
JDK="$1"
SERVER="$2"
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

unpack() { # $1 aar, $2 where its classes go
  local dir="$T/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
  done
  true
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done

RES=()
PACKAGES=()
for dir in "$T"/aar/*/; do
  case "$dir" in */monitor-*|*/espresso-*) continue;; esac
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither <id name=".."/> in values, nor format= on android: attributes, nor
  # "@id/x" used before "@+id/x": the same meaning, written the old way.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  RES+=(-S "$dir/res")
  PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.kv.hdwallpapers
EOF

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -DWALLPAPERS_SERVER="\"$SERVER\"" \
  src/main/cpp/native-lib.c -o "$T/native/libnative-lib.so"
