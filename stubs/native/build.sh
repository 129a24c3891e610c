#!/bin/bash
# Builds each C JNI stand-in in this folder (name.c) into <out>/libname.so; called by the Maven build.
set -e
out="$1"; jdk="$2"
mkdir -p "$out"
here="$(dirname "$0")"
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  name="$(basename "$c" .c)"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$c"
done
