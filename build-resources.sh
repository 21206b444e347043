#!/usr/bin/env bash
# Unpacks the classes.jar of every AAR into target/classes, and links src/main/res with the AARs'
# res/ by Debian's aapt into the resource APK that Robolectric loads, with the R classes of the
# library packages (the app's own R.java stays in src/main/java). Called by the pom.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
cd "$target"
rm -rf aar-tmp res-libs generated-sources/r robolectric
mkdir -p classes aar-tmp res-libs generated-sources/r robolectric/com/android/tools
res=() packages=()
for a in aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "aar-tmp/$n" && unzip -o -q "$a" -d "aar-tmp/$n"
  if [ -f "aar-tmp/$n/classes.jar" ]; then unzip -o -q "aar-tmp/$n/classes.jar" -d classes; fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-tmp/$n/AndroidManifest.xml" | head -1)")
  if [ -n "$(ls -A "aar-tmp/$n/res" 2>/dev/null)" ]; then
    cp -r "aar-tmp/$n/res" "res-libs/$n"
    # aapt 1 reads no <id name=.../> short form, and its framework (API 29) has no android:lStar.
    find "res-libs/$n" -name '*.xml' -exec sed -i -E \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
    res+=(-S "res-libs/$n")
  fi
done
# Debian's framework-res (API 29) knows no foregroundServiceType flags of API 34.
sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > robolectric/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M robolectric/AndroidManifest.xml \
  -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ -J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm generated-sources/r/com/lormerix/tv/R.java
cat > robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$target/robolectric/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lormerix.tv
PROPS
