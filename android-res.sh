#!/usr/bin/env bash
# Called by the build with every resolved dependency: unpacks the AARs, puts their classes in
# target/classes, and packages the app's, Capacitor's and the AARs' resources and assets with aapt
# into target/res.apk, writing the libraries' R classes to target/gen.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/assets
mkdir -p target/classes target/gen target/assets target/aar
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in "$@"; do
  [[ $a == *.aar ]] || continue
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt 10 knows neither <id name=…> nor android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's/<id name=("[^"]*")\s*\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
cp -r $cap/assets/. src/main/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs"
