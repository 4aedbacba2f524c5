#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars/<main|test>: their classes go to
# target/classes (main) or target/test-classes (test). For main, their resources are linked
# with the app's by Debian's aapt into target/selnelin-pos.ap_, with R classes for each package.
set -euo pipefail
kind=$1
t=target
out=$t/classes; [ "$kind" = test ] && out=$t/test-classes
mkdir -p "$out"
res=(); pkgs=()
for a in "$t"/aars/"$kind"/*.aar; do
  d=$t/aar/$kind/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  if [ "$kind" = main ] && [ -d "$d/res" ]; then
    # aapt2-only <id name=…> and Android 10's missing android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
if [ "$kind" = main ]; then
  mkdir -p $t/generated-sources/r
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/selnelin-pos.ap_
  # The committed R.java keeps the app's ids (res/values/public.xml makes the table agree).
  rm -f $t/generated-sources/r/my/com/selnelin/pos/R.java
else
  mkdir -p "$out/com/android/tools"
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=my.com.selnelin.pos\n' \
    "$PWD/$t/selnelin-pos.ap_" "$PWD/src/main/AndroidManifest.xml" > "$out/com/android/tools/test_config.properties"
fi
