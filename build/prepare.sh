#!/usr/bin/env bash
# Run by Maven in generate-sources: Maven puts no AAR on a class path and has no Android resource
# step, so this unpacks each AAR's classes into target/classes (test-only AARs into
# target/test-classes), links the app's and the AARs' resources with aapt into R classes and
# target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res"
extra=()
res=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  main=false; [ -f "$T/aars/main/$name.aar" ] && main=true
  out="$T/test-classes"; $main && out="$T/classes"
  work="$T/aar-res/$name"
  if [ ! -d "$work" ]; then
    mkdir -p "$work"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qqo "$jar" -d "$out" || [ $? -eq 11 ]; }
    done
    # aapt1 does not know the <id name="x"/> shorthand nor the API 31 attribute android:lStar.
    if [ -d "$work/res" ]; then
      find "$work/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  $main || continue
  if [ -s "$work/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
    [ -d "$work/res" ] && res+=(-S "$work/res")
  fi
done

gen="$T/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$gen" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${extra[*]}")"

# The hand-written R.java stays; the ids aapt gave must be the ones it names.
own="$gen/ua/bridalin/vpn/R.java"
for id in $(grep -o '0x7f[0-9a-f]*' src/main/java/ua/bridalin/vpn/R.java); do
  grep -q "=$id;" "$own" || { echo "aapt gave no resource the id $id of R.java" >&2; exit 1; }
done
rm "$own"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ua.bridalin.vpn
PROPS
