#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the libraries' AARs onto the class path, rewrites uCrop to
# androidx, and links the app's and the libraries' resources with Debian's aapt (R sources and resource apk).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/aar-res $T/generated-sources/r
mkdir -p $T/aar $T/aar-res $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
java -cp "$T/jetifier/*" build-tools/Jetify.java $T/aars/ucrop-2.2.0.aar $T/aar/ucrop-androidx.aar
mv $T/aar/ucrop-androidx.aar $T/aars/ucrop-2.2.0.aar
res=(-S src/main/res) packages=(com.daldavo.ratingdialog)
# material and appcompat first: a library's res goes before the ones it depends on
for aar in $(ls $T/aars/*.aar | sort -t/ -k3 | awk '/material-[0-9]/{print 1, $0; next} /appcompat/{print 2, $0; next} {print 3, $0}' | sort -s -k1,1n | cut -d' ' -f2); do
  name=$(basename "$aar" .aar) dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  if [ -d "$dir/res" ]; then
    python3 build-tools/fixres.py "$dir/res" $T/aar-res/$name
    [ -d $T/aar-res/$name ] && res+=(-S $T/aar-res/$name)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  fi
done
for aar in $T/test-aars/*.aar; do
  unzip -qo "$aar" classes.jar -d $T/aar/test && unzip -qo $T/aar/test/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --custom-package zenbelio.com.videoediting --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=zenbelio.com.videoediting
PROPS
