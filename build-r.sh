#!/usr/bin/env bash
# Puts the support libraries' AAR classes on the class path and makes R and the resource table with aapt.
# Called by the pom (generate-sources) as: bash build-r.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    case "$name" in
      androidx.test*) (cd "$target/test-classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*') ;;
      *) (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*') ;;
    esac
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$pkg" in androidx.test*) continue ;; esac
    res_args+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" -A src/main/assets \
  -F "$target/resources.ap_"
