#!/bin/sh
# Android resources without Gradle/SDK; run by Maven (generate-sources) in ${basedir}.
# Needs Debian's aapt + android-framework-res (API 29) and unzip.
set -e
T=target S= P= AS=
for f in $T/aar/*.aar; do                      # AARs copied by maven-dependency-plugin
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  # aapt v1 knows neither <id name=..> nor a format= on android: attrs (AAPT2-era libraries)
  find $d/res -path '*/values*/*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  S="$S -S $d/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
[ ! -d src/main/assets ] || AS="-A src/main/assets"
rm -rf $T/r; mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $AS \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.aldenor.orpheodroidui\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
