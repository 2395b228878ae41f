#!/usr/bin/env bash
# Usage: make-sources.sh <target-folder> <repository-copy>
# Makes git repositories (one commit each) of small plinto projects for the packages text-util and json-lite
# under <target-folder>, and points those packages' release.conf in <repository-copy> (a copy of
# stubs/sample/repository) at them with `source = { git = <repo path> }`, so a new workspace can clone them.
set -euo pipefail
[ $# -eq 2 ] || { sed -n 2p "$0" >&2; exit 2; }
mkdir -p "$1"
target=$(cd "$1" && pwd)
repository=$(cd "$2" && pwd)

source_repo() { # <package id> <java package> <class> <method body>
  local repo=$target/$1
  rm -rf "$repo"
  mkdir -p "$repo/src/main/java/${2//.//}"
  printf 'name = %s\nversion = 1.0\nbuild = java-library\njdk = 17\n' "$1" > "$repo/plinto.conf"
  printf 'package %s;\n\npublic class %s {\n    %s\n}\n' "$2" "$3" "$4" > "$repo/src/main/java/${2//.//}/$3.java"
  git -C "$repo" init -q
  git -C "$repo" add .
  git -C "$repo" -c user.name=plinto -c user.email=plinto@localhost -c commit.gpgsign=false commit -q -m "$1 sources"
  for release in "$repository"/vicio/packages/"$1"/*/release.conf; do
    printf 'group = vicio\nsource = { git = "%s" }\n' "$repo" > "$release"
  done
}

source_repo text-util vicio.textutil Strings 'public static String shout(String s) { return s.toUpperCase() + "!!"; }'
source_repo json-lite vicio.jsonlite Json 'public static String quote(String s) { return "\"" + s.replace("\"", "\\\"") + "\""; }'
echo "made $target/text-util and $target/json-lite"
