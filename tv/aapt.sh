#!/usr/bin/env bash
# Makes R (package tv.belsario and each AAR's package) and the resource table target/resources.ap_
# with Debian's aapt, from src/main/res and the AARs' res/ that android-deps unpacked. A host app
# (example/) passes its own manifest and target directory.
set -euo pipefail
base=$1
aars=$2
framework=$3
manifest=${4:-$base/src/main/AndroidManifest.xml}
target=${5:-$base/target}
args=()
packages=()
for dir in "$aars"/*; do
  [[ -d "$dir/res" ]] && args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [[ -n "$package" ]] && packages+=("$package")
done
mkdir -p "$target/generated-sources/r" "$base/src/main/res"
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
