#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the libraries that it copied to target/dependency into
# target/classes, links the app's, Capacitor's and the libraries' res with Debian's aapt into
# target/app.apk (with Capacitor's and the test side's assets), and writes their R classes to target/r.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/lib $t/assets $t/r
mkdir -p $t/classes $t/assets $t/lib $t/r
res=() packages=()
for a in $t/dependency/*.jar; do unzip -qo $a "*.class" -d $t/classes; done
for a in $t/dependency/*.aar; do
  d=$t/lib/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar "*.class" -d $t/classes
  rm -rf $d/res/*-v3? # API 30+ values (core-splashscreen's) that the API 29 framework lacks
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    res+=(-S $d/res)
    packages+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
# aapt v1 takes ids only as items, and the API 29 framework has no android:lStar.
sed -i 's/<id name=/<item type="id" name=/; /"android:lStar"/d' $t/lib/*/res/values/values.xml
cp $cap/assets/* $t/assets
cp -r src/test/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets -F $t/app.apk -J $t/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
# ResourcesCompat reads the lStar index under its android: name.
sed -i -E 's/(int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  $t/r/androidx/core/R.java
