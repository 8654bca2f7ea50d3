#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes) and compiles the app's res/ with
# theirs through Debian's aapt into R.java files and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar-x; R=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$R"; mkdir -p "$X" "$R" "$T/classes"
res=(); pkgs=()
# androidx first so that its classes win over the legacy support ones (unzip -n keeps them)
for aar in $(ls $T/aars/*.aar | grep -v /com.android.support) $(ls $T/aars/com.android.support*.aar); do
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  case $aar in */com.android.support*) keep=-n; legacy=1;; *) keep=-o; legacy=0;; esac
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q $keep "$jar" -d "$T/classes"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ $legacy = 0 ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
sed 's/\${applicationId}/com.cyrolia.facemix/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FRAMEWORK -J "$R" -F $T/resources.ap_
