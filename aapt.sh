#!/usr/bin/env bash
# Step of the Maven build (pom.xml runs it): puts the classes of the AARs that Maven copied to
# target/aar in target/classes, and has Debian's aapt build the resource apk and the R classes of
# Capacitor and the AARs; the app's own R is src/main/java/app/welrilor/R.java.
set -e
cd "$(dirname "$0")/target"
capacitor=../node_modules/@capacitor/android/capacitor/src/main
sources=(-S ../src/main/res -S $capacitor/res)
paquets=com.getcapacitor.android
for aar in aar/*.aar; do
  dossier=${aar%.aar}
  unzip -qo "$aar" -d "$dossier"
  for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  if [ -d "$dossier/res" ]; then
    sed -i 's/<id name=/<item type="id" name=/g' "$dossier"/res/values/values.xml 2>/dev/null || true
    sources+=(-S "$dossier/res")
    paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml")
  fi
done
rm -rf assets r && mkdir -p assets r test-classes/com/android/tools
cp -r ../src/main/assets/. $capacitor/assets/. assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I android-all-14-robolectric-10818077.jar "${sources[@]}" -A assets \
  -F resources.apk -J r --extra-packages $paquets
rm r/app/welrilor/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.welrilor\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
