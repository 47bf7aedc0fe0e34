#!/bin/sh
# Unpacks the AAR dependencies, puts their classes into target/classes, and compiles src/main/res with
# their resources into target/resources.ap_, writing R.java for the app, for the other R packages the
# code imports, and for each AAR's package. The build folder is the first argument (target/ by default).
set -e
top="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "${1:-$top/target}" && cd "${1:-$top/target}"
res="-S $top/src/main/res"; pkgs="com.pelrara.android:com.pelrara.android.common:com.pelrara.android.common.ui:com.pelrara.android.common.authentication:com.ibm.android.sametime.av"
for f in aars/*.aar; do
  d="${f%.aar}"
  rm -rf "$d"; mkdir -p "$d" classes; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # this aapt reads an id only in its <item type="id"> form
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$pkgs" -F resources.ap_
