#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies into the class folders,
# packages the app's and the libraries' resources with Debian's aapt into the resource table that
# Robolectric reads, generates the libraries' R classes, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/res" "$out/generated-sources/r" "$out/aapt"
mkdir -p "$out/aar" "$out/res" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/aapt"

# One AAR: its classes (and bundled jars) go to $2; its res folder, rewritten for this Android 10
# aapt, is echoed as "<res dir> <package>".
unpack() {
  local aar=$1 classes=$2 dir
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
    echo "$dir/res $(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
}

libraries=()
for aar in $(tr ':' ' ' < "$out/aars-main.txt"); do
  line=$(unpack "$aar" "$out/classes")
  [ -n "$line" ] && libraries+=("$line")
done
for aar in $(tr ':' ' ' < "$out/aars-test.txt"); do
  grep -qF "$aar" "$out/aars-main.txt" || unpack "$aar" "$out/test-classes" > /dev/null
done

# The app's own R.java fixes every id: pin each resource to it with values/public.xml.
cp -r src/main/res/. "$out/res/"
awk '
  /static final class [a-z]+/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, id }
  BEGIN { print "<resources>" } END { print "</resources>" }
' src/main/java/ru/pelrivex/app/R.java > "$out/res/values/public.xml"

args=(-S "$out/res")
packages=()
for line in "${libraries[@]}"; do
  args+=(-S "${line% *}")
  packages+=("${line#* }")
done
# This aapt (API 29) does not know the "microphone" service type (API 30): its copy leaves it out.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$out/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/aapt/AndroidManifest.xml" -I "$framework" "${args[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
  -J "$out/generated-sources/r" --output-text-symbols "$out/aapt" -F "$out/aapt/resources.ap_"
# The hand-written R.java stays the app's R class.
rm "$out/generated-sources/r/ru/pelrivex/app/R.java"
# androidx.core reads ColorStateListItem_android_lStar, which this aapt cannot declare.
grep -rlZ 'ColorStateListItem_lStar' "$out/generated-sources/r" | while IFS= read -r -d '' file; do
  grep -q 'ColorStateListItem_android_lStar' "$file" || sed -i -E \
    's/^(.*)ColorStateListItem_lStar( *=[^;]*;)/&\n\1ColorStateListItem_android_lStar\2/' "$file"
done

config="$out/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/aapt/resources.ap_
android_custom_package=ru.pelrivex.app
EOF
