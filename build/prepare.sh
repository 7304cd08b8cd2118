#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs that maven-dependency-plugin copied,
# put their classes on the class paths, compile the resources with Debian's aapt (R.java's ids are kept by
# res/values/public.xml; the libraries' R classes are generated), and tell Robolectric where they are.
# Arguments: project dir, target dir, AndroidManifest.xml, res dir, app package.
set -euo pipefail
base=$1 target=$2 manifest=$3 res=$4 pkg=$5
aars=$target/aar
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1 = aar file, $2 = where its classes go
  local name dir
  name=$(basename "$1" .aar); dir=$aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31)
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

for aar in "$target"/aar-files/all/*.aar; do
  if [ -f "$target/aar-files/main/$(basename "$aar")" ]; then
    unpack "$aar" "$target/classes"
  else
    unpack "$aar" "$target/test-classes"
  fi
done

resdirs=() packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -S "$res" "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  --output-text-symbols "$target" -F "$target/resources.ap_"
# the app keeps its own R.java
rm -f "$target/generated-sources/r/${pkg//.//}/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
