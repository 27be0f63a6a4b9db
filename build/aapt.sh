#!/usr/bin/env bash
# Unpacks every AAR that maven-dependency-plugin copied to target/aar: its classes (and libs/*.jar)
# into target/classes, its resources beside it; then aapt writes the R classes of the app and of
# each AAR package into target/generated-sources/r, and the binary resources to target/resources.ap_.
set -euo pipefail
base=$1 target=$2 framework=$3
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aars/$name"
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
		done
		touch "$dir"
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
	-A "$base/src/main/assets" -I "$framework" \
	--custom-package com.mirabex.tunekast3 --extra-packages "$extra" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
