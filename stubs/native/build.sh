#!/usr/bin/env bash
# Builds each C stand-in of the terminal's driver libraries here into lib<name>.so.
# Arguments: the JDK's home (for jni.h) and the output folder.
set -e
mkdir -p "$2"
for c in "$(dirname "$0")"/*.c; do
  gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" "$c" -o "$2/lib$(basename "$c" .c).so"
done
