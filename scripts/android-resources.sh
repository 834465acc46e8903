#!/usr/bin/env bash
# Unpacks the aar dependencies (copied to target/aars by Maven), puts their classes on the
# compile and test classpaths (target/classes), links the app's and the libraries' resources
# with Debian's aapt into target/resources.ap_ and R.java, and writes Robolectric's test config.
set -euo pipefail
root=$(pwd)
t="$root/target"
x="$t/aar-x"
gen="$t/generated-sources/r"
mkdir -p "$x" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$x/$name"
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
  done
  if [ -d "$d/res" ]; then
    # aapt v1 cannot read these forms of newer library resources
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  touch "$d/.done"
done
rm -rf "$t/classes/META-INF"

args=(); pkgs=()
for d in "$x"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# the app's assets and the libraries' (phone number metadata) in one folder, as a merged apk has
rm -rf "$t/merged-assets"; mkdir -p "$t/merged-assets"
for a in "$x"/*/assets src/main/assets; do
  [ -d "$a" ] && cp -r "$a"/. "$t/merged-assets"/
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A "$t/merged-assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"

{
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$t/resources.ap_"
  echo "android_custom_package=com.dorlara.app"
  echo "android_merged_assets=$t/merged-assets"
} > "$t/test-classes/com/android/tools/test_config.properties"
