#!/usr/bin/env bash
# Run by Maven at generate-sources. Puts the classes of the AARs that maven-dependency-plugin copied
# into target/aar/<scope> onto the class paths, and compiles the app's resources together with the
# AARs' ones by Debian's aapt into target/resources.apk (the APK Robolectric loads) and the
# libraries' R classes into target/generated-sources/r. The app's own R.java is given in src.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r

res_args=() packages=()
for aar in $t/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") name=$(basename "$aar" .aar)
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  x=$t/aar-res/$name
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  [ "$scope" = test ] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  if [ -d "$x/res" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand of newer AARs
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$x/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.apk -J $t/generated-sources/r \
  --custom-package "${packages[0]}" --extra-packages "$extra"

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.telvirel.app
EOF
