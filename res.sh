#!/bin/sh
# Called by Maven with the paths of the AAR dependencies: puts their classes into target/classes,
# then makes R.java for the app and each library and the resource apk (assets included) with aapt.
set -e
t=$(dirname "$0")/target
rm -rf "$t/aar" "$t/gen" && mkdir -p "$t/aar" "$t/gen" "$t/classes/com/android/tools"
res="" pkgs=""
for a in "$@"; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # Old aapt reads neither <id name=...> in values, format on android: attrs, nor forward @id refs.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res="$res -S $d/res"
  [ -f "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
m=$(dirname "$0")/src/main
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M "$m/AndroidManifest.xml" -S "$m/res" $res \
  -A "$m/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/res.apk"
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$(realpath "$t/res.apk")
android_merged_manifest=$(realpath "$m/AndroidManifest.xml")
android_custom_package=ru.dorsaro.zima2021
P
