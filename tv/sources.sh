#!/usr/bin/env bash
# Links the code folders' src/main/java into one source tree, less the files that
# build-excludes.txt names (its first word on each line; # starts a comment line).
set -euo pipefail
root=$(cd "$1" && pwd)
out=$2
rm -rf "$out"
mkdir -p "$out"
declare -A excluded
while read -r path _; do
  [[ -z "$path" || "$path" == \#* ]] && continue
  excluded[$path]=1
done < "$root/build-excludes.txt"
for folder in tv 002_belsario 004_userAuth 005_userAuth; do
  cd "$root/$folder/src/main/java"
  while read -r file; do
    file=${file#./}
    [[ -n "${excluded[$folder/src/main/java/$file]:-}" ]] && continue
    if [[ -e "$out/$file" ]]; then
      echo "sources.sh: $folder/src/main/java/$file stands twice; list one copy in build-excludes.txt" >&2
      exit 1
    fi
    mkdir -p "$out/$(dirname "$file")"
    ln -s "$root/$folder/src/main/java/$file" "$out/$file"
  done < <(find . -type f \( -name '*.java' -o -name '*.kt' \))
done
