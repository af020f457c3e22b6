#!/usr/bin/env bash
# Lo que Maven no sabe hacer con Android: desempaqueta los AAR que copia
# maven-dependency-plugin en target/aar, pone sus clases junto a las de la app
# y hace con aapt el apk de recursos (con los assets) y las clases R.
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar
npm=node_modules/@capacitor
res=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  unzip -oq "$f" -d "$d"
  # monitor es de la prueba: surefire toma su classes.jar tal cual.
  [[ $d == */monitor-* ]] && continue
  # Las clases de los demás van con las de la app.
  unzip -oq "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    # aapt1 no acepta <id name="x"/> en values.
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
    res+=(-S "$d/res")
  fi
done
mkdir -p target/android-14 target/generated-sources/r
unzip -oq "$aar"/android-all-14-*.jar resources.arsc AndroidManifest.xml -d target/android-14
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I target/android-14 \
  -S src/main/res -S $npm/android/capacitor/src/main/res -S $npm/splash-screen/android/src/main/res "${res[@]}" \
  -A src/main/assets -A $npm/android/capacitor/src/main/assets \
  -F target/recursos.apk -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.core.splashscreen:androidx.core.viewtree:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.capacitorjs.plugins.splashscreen
