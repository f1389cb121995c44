#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts the AARs' classes on the class path and has Debian's
# aapt build R and the resource package (target/resources.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aar-x
gen=$target/generated-sources/r
stamp=$target/resources.stamp

if [[ -f $stamp && -z $(find src/main/res src/main/assets src/main/AndroidManifest.xml $target/aars -newer "$stamp" 2>/dev/null | head -1) ]]; then
  exit 0
fi

rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes"
res_args=()
packages=(com.belmenia com.evnetix.stream.card)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes"
  done
  [[ -d $dir/res ]] || continue
  # aapt v1 reads neither <id name=".."/> nor format= on android: attributes, nor an @+id declared
  # after its first use: patch the copies and declare every id up front.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr[^>]*name="android:[^"]+")[^>]*format="[^"]*"#\1#g' \
    -e 's#(<attr[^>]*)format="[^"]*"([^>]*name="android:[^"]+")#\1\2#g' {} +
  mkdir -p "$dir/res/values"
  { echo '<resources>'
    { grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res" || true; } | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
    echo '</resources>'; } > "$dir/res/values/predeclared_ids.xml"
  res_args+=(-S "$dir/res")
  pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -oE 'package="[^"]+"' | head -1 | cut -d'"' -f2)
  # R only for the libraries whose classes read their own R
  if [[ -f $dir/classes.jar ]] && { unzip -p "$dir/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
    packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
touch "$stamp"
