#!/usr/bin/env bash
# Unpacks the AAR dependencies, compiles resources with aapt into R.java and a resource APK for Robolectric.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
for f in $(cat $T/aar-list.txt | tr ':' '\n' | grep '\.aar$'); do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && unzip -qo "$f")
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar")
  for l in "$d"/libs/*.jar; do [ -f "$l" ] && (cd $T/classes && unzip -qo "../../$l"); done
done
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' $T/aar/*/res/values*/*.xml 2>/dev/null || true
S=(); P=""
for d in $T/aar/*; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # the old support library lends classes only: androidx holds the same resources
  case "$pkg" in android.support.*) ;; *) [ -d "$d/res" ] && S+=(-S "$d/res");; esac
  [ -s "$d/R.txt" ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk --extra-packages "${P#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=us.syvitro.musictagger
P
