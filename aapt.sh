#!/usr/bin/env bash
# Packages the app's res and manifest with every AAR's res into target/resources.ap_, the resource apk
# Robolectric loads, and writes the libraries' R classes into target/generated-sources/r (the app's own
# R.java stays as written: res/values/public.xml pins its ids). Debian's framework-res.apk is API 29:
# library resources that need a newer platform (values-v30 and up, attributes newer than 29) are left out.
set -euo pipefail
cd "$(dirname "$0")/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
NEWER_ATTRS='android:lStar'
rm -rf libres generated-sources/r && mkdir -p libres generated-sources/r
res=(-S ../src/main/res); packages=()
for dir in aars/*/; do
  name=$(basename "$dir")
  unzip -qo "$dir"*.aar 'res/*' AndroidManifest.xml -d "libres/$name" 2>/dev/null || true
  [ -d "libres/$name/res" ] || continue
  find "libres/$name/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  # aapt reads ids only in their <item type="id"> form.
  find "libres/$name/res" -name '*.xml' -exec sed -i -E "/($NEWER_ATTRS)/d; s#<id name=\"([^\"]*)\" ?/>#<item type=\"id\" name=\"\1\"/>#" {} +
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "libres/$name/AndroidManifest.xml" | head -1)")
  res+=(-S "libres/$name/res")
done
aapt package -f --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FRAMEWORK" -F resources.ap_ -m -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f generated-sources/r/com/evlarix/android/R.java
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_resources=$PWD/../src/main/res
android_merged_assets=$PWD/../src/main/assets
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.evlarix.android
PROPS
