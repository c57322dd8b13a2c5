#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR into
# target/aar/all/ (and the main-scope ones also into target/aar/main/).
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test only)
#  2. aapt (v1, Debian) links src/main/res + every AAR's res/ -> target/resources.ap_ and R.java for
#     each library package (app ids are pinned by src/main/res/values/public.xml; the app's R is hand-written)
#  3. javac the library R classes into target/classes
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/android-gen" "$T/kotlin-src"   # kotlin-src: copied afresh (pom excludes) by maven-resources-plugin
mkdir -p "$T/classes" "$T/test-classes" "$T/android-gen/r" "$T/android-gen/res"

res_args=(-S src/main/res)
pkgs=()
for a in "$T"/aar/all/*.aar; do
  n=$(basename "$a" .aar); d="$T/android-gen/aar/$n/"
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  out="$T/test-classes"; [ -f "$T/aar/main/$n.aar" ] && out="$T/classes"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    # aapt v1: it links against API 29 framework-res (drop the newer android:lStar) and wants <item type="id">
    cp -r "$d"res "$T/android-gen/res/$n"
    find "$T/android-gen/res/$n" -path '*/values*/*.xml' -exec sed -i -E \
      -e '/<attr name="android:lStar"[^>]*\/>/d' -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$T/android-gen/res/$n")
  fi
  if [ -s "$d"R.txt ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FW" "${res_args[@]}" \
  -F "$T/resources.ap_" -J "$T/android-gen/r" --extra-packages "$extra"
rm -f "$T/android-gen/r/com/valtanor/zjyi/R.java"   # the app's R.java is hand-written in src/main/java
find "$T/android-gen/r" -name R.java > "$T/android-gen/r-files.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/android-gen/r-files.txt"
echo "android: ${#pkgs[@]} library R classes, $(ls "$T"/aar/all/*.aar | wc -l) AARs, resources: $T/resources.ap_"
