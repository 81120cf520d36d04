#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the AARs' classes on the class paths,
# makes their resources readable for Debian's aapt 10, and has aapt make R and resources.ap_.
set -e
T=target
rm -rf $T/aar $T/aar-test
mkdir -p $T/aar $T/aar-test $T/classes $T/test-classes $T/generated-sources/r
unpack() { # aar, folder to unpack in, class folder
  d=$2/$(basename "$1" .aar)
  mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
  done
}
for a in $T/aar-files/*.aar; do unpack "$a" $T/aar $T/classes; done
for a in $T/aar-test-files/*.aar; do unpack "$a" $T/aar-test $T/test-classes; done
sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' $T/aar/*/res/values*/*.xml
res=""; pk=""
for d in $T/aar/*; do
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && [ "$p" != androidx.cardview ]; then pk="$pk:$p"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res $res --extra-packages "$(echo "$pk" | cut -c2-)" \
  -J $T/generated-sources/r -F $T/resources.ap_
