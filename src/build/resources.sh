#!/bin/bash
# Links the app's resources with each AAR's res/ through Debian's aapt, writes the R classes and the
# resource apk that Robolectric loads, and puts each AAR's classes where javac and the tests find them.
set -e
target="$1"; framework="$2"; root="$(cd "$(dirname "$0")/../.." && pwd)"
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
args=(); packages=com.cymeria.mydolphin
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}/"; [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then args+=(-S "$aar"res); fi
  if [ -s "$aar"R.txt ]; then
    packages="$packages:$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" "${assets[@]}" -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.calnelix
PROPS
