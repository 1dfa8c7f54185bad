#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes), builds the word database asset from SQL,
# and compiles the app's and the AARs' resources into R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${TARGET:-target}
rm -rf $t/aar-res $t/generated-sources/r $t/assets
mkdir -p $t/aar-res $t/classes $t/generated-sources/r $t/assets
resdirs=() packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # this aapt wants <item type="id"> where newer AARs write <id>
    find "$dir/res" -name '*.xml' -exec sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' {} +
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
sqlite3 $t/assets/data.jpg < src/main/sql/data.sql
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
