#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and links the app's resources with theirs through Debian's aapt. The R.java
# that aapt writes for the app itself is dropped: src/main/java holds the app's R.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/generated-sources/aapt
res=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # This aapt takes ids only as items; it cannot link material's clock and time-picker layouts.
    if [ -f "$d/res/values/values.xml" ]; then sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"; fi
    rm -f "$d"/res/layout*/material_clock* "$d"/res/layout*/material_*timepicker* "$d"/res/layout*/material_radial*
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -S src/main/res "${res[@]}" \
  -F $t/resources.ap_ -J $t/generated-sources/aapt \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.cardview:androidx.coordinatorlayout:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material
rm $t/generated-sources/aapt/com/garnero/antidoomscroll/R.java
