#!/bin/sh
# Unpacks the AAR libraries, makes R for the app and each library with aapt, and puts the libraries' classes beside the app's.
set -e
T=target; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S=""; P=""
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); mkdir -p $d; (cd $d && jar xf ../../../$a)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf ../../$d/classes.jar)
  if [ -d $d/res ]; then
    grep -rl '<id ' $d/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "net.dorrilin.common$P" 2>&1 | grep -v 'nothing matches overlay' || true
test -f $T/resources.ap_
