#!/usr/bin/env bash
# Run by the pom in generate-sources. Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied to target/aars (target/test-aars for test scope) gives its
# classes.jar to target/classes (target/test-classes) and its res/ to a folder of its own. aapt then
# compiles the app's and the libraries' resources into one apk and writes R for the app and for
# every library with resources; Robolectric finds that apk through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"

res_args=(-S src/main/res)
extra=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$t/aar-res/$name"
  unzip -qo "$t/aar-res/$name/classes.jar" -d "$t/classes"
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' -d "$t/aar-res/$name"
    # Debian's aapt takes ids only in the <item type="id"/> form.
    find "$t/aar-res/$name/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res_args+=(-S "$t/aar-res/$name/res")
  fi
  package=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  # androidx.fragment's R is kept in the sources.
  if [ -n "$(unzip -p "$aar" R.txt)" ] && [ "$package" != androidx.fragment ]; then
    extra+=("$package")
  fi
done
for aar in "$t"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$t/aar-res/test.jar"
  unzip -qo "$t/aar-res/test.jar" -d "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.batteryanalyzer
EOF
