#!/bin/sh
# Unpacks the AARs in target/aar into target/classes, builds the resources with aapt, compiles the R
# classes and points Robolectric at the manifest and the resource apk.
set -e
cd "$(dirname "$0")"
T=$PWD/target
R=$T/classes/ai/obvivo/app/R.class
if [ "$R" -nt src/main/AndroidManifest.xml ] && [ -z "$(find src/main/res -newer "$R")" ]; then exit 0; fi
mkdir -p "$T/aars"
S=""
P=""
for f in "$T"/aar/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  fi
done
rm -rf "$T/r"
mkdir -p "$T/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -J "$T/r" -F "$T/app.apk"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$T/app.apk" \
  > "$T/test-classes/com/android/tools/test_config.properties"
