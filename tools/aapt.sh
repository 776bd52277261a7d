#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to target/classes,
# their res/ folders are compiled by aapt together with src/main/res into R classes and target/app.ap_,
# and the test config that lets Robolectric load the app is written for the tests.
set -e
base="$(cd "$(dirname "$0")/.." && pwd)"
target="${1:-$base/target}"
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  if [[ "$name" == exfilepicker-* ]]; then
    # exfilepicker is built on the old support library: Jetifier rewrites it to AndroidX.
    jetified="$target/aar/$name-androidx.aar"
    if [ ! -f "$jetified" ] || [ "$aar" -nt "$jetified" ]; then
      mvn -q -B -f "$base/tools/jetifier/pom.xml" dependency:build-classpath -Dmdep.outputFile="$target/jetifier.cp"
      java -cp "$(cat "$target/jetifier.cp")" "$base/tools/jetifier/Jetify.java" "$aar" "$jetified" 2>/dev/null
      rm -rf "$target/aar/$name"
    fi
    aar="$jetified"
  fi
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.wbtake.downloader
PROPS
