#!/bin/sh
# Readies what Maven can't, then runs it: ./build.sh test
set -e
cd "$(dirname "$0")"
t=target c=target/capacitor/src/main r= p=
[ -d $c ] || (mkdir -p $t && cd $t && tar xzf $(npm pack -s @capacitor/android@8.6.0) && mv package/capacitor .)
mvn -B -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=$t/aar
mkdir -p $t/x $t/src && cp -r src/main/java/. $c/java/. $t/src
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar)
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || r="$r -S $d/res"
  p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt v1 lacks <id name> and android:lStar.
sed -i 's/<id name=/<item type="id" name=/;s/"android:lStar"/"android_lStar" format="float"/' $t/x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $c/res $r -A src/main/assets -A $c/assets -F $t/visor.apk -J $t/src \
  --custom-package com.getcapacitor.android --extra-packages ${p#:}
exec mvn -B "$@"
