#!/bin/sh
# Build step (run by the pom in generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts each classes.jar into target/classes, and runs Debian's aapt over the app's
# resources, stubs/res and every AAR's res/, which makes R for the app's packages and for each AAR
# package that has resources, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/gen
RES="-S src/main/res"
[ -d stubs/res ] && RES="$RES -S stubs/res"
PKGS="com.mobile.bizo.videolibrary:com.mobile.bizo.applibrary"
for a in $T/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && unzip -q -o "../$(basename "$a")" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
    [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -q -o "../aar/$(basename "$d")/classes.jar")
    # Debian's framework-res is API 29: drop the one API 31 attribute (android:lStar) that newer AARs name
    # and write aapt2's <id name=".."/> the way aapt reads it
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  # The old support library's attributes clash with androidx.core's; acra uses no resource of it
  case "$d" in */support-compat-*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J $T/gen -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -F $T/resources.ap_
