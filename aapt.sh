#!/bin/sh
# Run by Maven (process-sources) after copy-dependencies put the AARs in target/dependency.
# Unpacks their classes into target/classes, then runs Debian's aapt once over app + AAR res
# to write target/app.apk (for Robolectric) and R classes (compiled into target/classes).
set -e; cd target
rm -rf x r; mkdir x r
for a in dependency/*.aar; do
  d=x/${a#*/}; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || { S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; }
done
sed -i 's/<id name=/<item type="id" name=/' x/*/res/values*/*.xml  # aapt 10 has no <id/> tag
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -J r -F app.apk
javac -nowarn -d classes $(find r -name '*.java')
