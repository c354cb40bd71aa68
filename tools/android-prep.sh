#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources). Puts the libraries in tools/libs.txt (g:a:v:type) on the
# class path by unzipping their classes into target/classes, and compiles AndroidManifest.xml and
# the app's and libraries' res/ with Debian's aapt into R sources and the resource package that
# Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; L=$T/libs; C=$T/classes
if [ ! -f "$L/done" ]; then
  rm -rf "$L"; mkdir -p "$L" "$C/META-INF/services"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    awk -F: '{printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n",$1,$2,$3,$4}' tools/libs.txt
    echo '</dependencies></project>'; } > "$L/pom.xml"
  mvn -B -q -f "$L/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$L/files"
  # unzips one jar into target/classes; service files of several jars are joined, not overwritten
  classes() {
    rm -rf "$L/tmp"; unzip -qo "$1" -d "$L/tmp" -x 'META-INF/versions/*' '*module-info.class' 'META-INF/MANIFEST.MF'
    for s in "$L"/tmp/META-INF/services/*; do [ -f "$s" ] && cat "$s" >> "$C/META-INF/services/${s##*/}" && rm "$s"; done
    cp -r "$L/tmp/." "$C/"
  }
  for f in "$L"/files/*; do
    n=${f##*/}; n=${n%.*}
    case $f in
      *compose-compiler-plugin*) ;;
      *.jar) classes "$f" ;;
      *.aar)
        mkdir -p "$L/aar/$n"; unzip -qo "$f" -d "$L/aar/$n"
        for j in "$L/aar/$n/classes.jar" "$L"/aar/$n/libs/*.jar; do [ -f "$j" ] && classes "$j"; done
        if [ -s "$L/aar/$n/R.txt" ] && [ -d "$L/aar/$n/res" ]; then
          # aapt (API 29) rejects <id name=".."/> and the API 31 attribute android:lStar
          find "$L/aar/$n/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
          echo "-S $L/aar/$n/res" >> "$L/res"
          sed -n 's/.*package="\([^"]*\)".*/\1/p' "$L/aar/$n/AndroidManifest.xml" | head -1 >> "$L/pkgs"
        fi ;;
    esac
  done
  touch "$L/done"
fi
G=$T/generated-sources/r; rm -rf "$G"; mkdir -p "$G"
# shellcheck disable=SC2046
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  $(cat "$L/res") -I /usr/share/android-framework-res/framework-res.apk -J "$G" \
  --extra-packages "$(sort -u "$L/pkgs" | paste -sd:)" -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar: point it at the app attribute lStar
find "$G" -name R.java -exec sed -i -E 's/(public static (final )?int ColorStateListItem)_lStar( ?= ?)([0-9]+);/&\n\1_android_lStar\3\4;/' {} +
mkdir -p "$C/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.milaria.child\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$C/com/android/tools/test_config.properties"
