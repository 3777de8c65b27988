#!/bin/bash
# Before kotlinc and javac: links every source file of src/main/java that not-built.txt does not name
# into target/generated-sources/app, then has Debian's aapt (v1) make R.java (ru.kingdom, ru.brivavia,
# ru.brivavia.app and each AAR's package) and the resource APK that Robolectric loads, with the AARs' assets.
# usage: prepare-sources.sh <project root> <app build dir> <dir of unpacked AARs>
set -e
TOP=$1; OUT=$2; AARS=$3
SRC=$TOP/src/main/java
rm -rf $OUT/generated-sources/app $OUT/generated-sources/r
mkdir -p $OUT/generated-sources/app $OUT/generated-sources/r
(cd $SRC && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > $OUT/all-sources.txt
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' $TOP/not-built.txt | sort > $OUT/not-built.sorted
comm -23 $OUT/all-sources.txt $OUT/not-built.sorted > $OUT/built-sources.txt
while read -r f; do
  mkdir -p "$OUT/generated-sources/app/$(dirname "$f")"
  ln -s "$SRC/$f" "$OUT/generated-sources/app/$f"
done < $OUT/built-sources.txt
echo "building $(wc -l < $OUT/built-sources.txt) of $(wc -l < $OUT/all-sources.txt) source files"

SARGS=(-S $TOP/src/main/res)
EXTRA=(ru.brivavia ru.brivavia.app)
for d in $AARS/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ] || continue
  SARGS+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && EXTRA+=($pkg)
done
for d in $AARS/*/assets; do [ -n "$(ls -A $d 2>/dev/null)" ] && SARGS+=(-A "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $TOP/src/main/AndroidManifest.xml "${SARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $OUT/generated-sources/r \
  --extra-packages $(IFS=:; echo "${EXTRA[*]}") \
  -F $OUT/resources.ap_
