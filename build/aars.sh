#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes on the class paths, compiles their res/
# together with the app's by Debian's aapt into target/resources.ap_ and generates the library R
# classes that their code reads into target/library-r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target A=target/aar
rm -rf $A/x $T/library-r $T/r-scratch $T/lstar
mkdir -p $A/x $T/classes $T/test-classes $T/library-r $T/r-scratch $T/lstar/res/values
for f in $A/*.aar; do
  d=$A/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$T/classes
  case $(basename "$f") in androidx.test.*) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  # aapt 1 knows <item type="id" name="x"/>, not aapt2's <id name="x"/>.
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
    -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
done
res=() pkgs=()
# Each library's res before the ones it depends on: the order of dependency:tree.
for ga in $(grep -o '[a-z0-9.]*:[a-z0-9-]*:aar' $A/tree.txt | sed 's/:\(.*\):aar/.\1/'); do
  d=$(ls -d $A/x/"$ga"-[0-9]*)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# core declares android:lStar (API 31), which API 29's framework-res lacks: a tiny apk of package
# android gives it at its real id.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064d"/></resources>' \
  > $T/lstar/res/values/lstar.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar/lstar.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/r-scratch -F $T/resources.ap_ 2>&1 | { grep -v 'ResourceType W' || true; }
# The app's R and recyclerview's R are committed with the sources.
(cd $T/r-scratch && find . -name R.java ! -path ./cl/valvivan/oroinicial/R.java \
  ! -path ./androidx/recyclerview/R.java -exec cp --parents {} ../library-r \;)
