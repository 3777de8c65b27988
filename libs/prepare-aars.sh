#!/bin/bash
# Unpacks every AAR copied by dependency:copy-dependencies (target/aar-files/*.aar) into
# target/aars/<name>/ and unzips its classes.jar (+ libs/*.jar) into target/classes,
# which kotlinc, javac and surefire always have on their class path.
# usage: prepare-aars.sh <build dir>
set -e
OUT=$1
mkdir -p $OUT/aars $OUT/classes
for f in $OUT/aar-files/*.aar; do
  n=$(basename $f .aar)
  d=$OUT/aars/$n
  if [ ! -f $d/.done ] || [ $f -nt $d/.done ]; then
    rm -rf $d; mkdir -p $d
    unzip -q -o $f -d $d
    # Debian's aapt (v1) refuses a format on an android: attribute inside a declare-styleable
    [ -d $d/res/values ] && sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' $d/res/values/*.xml
    touch $d/.done
  fi
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $OUT/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $OUT/classes; done
done
echo "prepared $(ls $OUT/aars | wc -l) AARs"
