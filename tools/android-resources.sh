#!/usr/bin/env bash
# Android resources for the Maven build (run by maven-antrun-plugin in the initialize phase).
# Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes go into
# target/classes, its res/ into target/aar/<name>/res, rewritten where Debian's aapt 1 can't
# read it. Then aapt makes R.java for the app and for every library package, and the resource
# apk that Robolectric loads (named in com/android/tools/test_config.properties), with the
# AARs' assets beside the app's, as an Android build merges them.
# Usage: tools/android-resources.sh <framework-res.apk>
set -euo pipefail
fw="$1"
t=target
mkdir -p "$t/aar" "$t/classes" "$t/aapt-r" "$t/generated-sources/r" "$t/test-classes/com/android/tools" src/main/res src/main/assets

fix_res() { # $1: an unpacked AAR's res/ folder
	find "$1" -name '*.xml' -path '*/values*' -exec sed -i \
		-e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
		-e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
		-e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' \
		-e '/<attr name="android:lStar"\s*\/>/d' {} +
	find "$1" -name '*.xml' -path '*/layout*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
}

res_args=()
pkgs=()
for aar in "$t"/aars/*.aar; do
	n=$(basename "$aar" .aar)
	d="$t/aar/$n"
	if [ ! -e "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
		rm -rf "$d"
		mkdir -p "$d"
		unzip -q -o "$aar" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			if [ -f "$j" ]; then unzip -q -o "$j" -d "$t/classes"; fi
		done
		if [ -d "$d/res" ]; then fix_res "$d/res"; fi
		touch "$d/.done"
	fi
	if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
	if [ -d "$d/assets" ]; then res_args+=(-A "$d/assets"); fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
	# androidx.lifecycle.runtime's R is a source file of the project.
	if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.lifecycle.runtime ]; then pkgs+=("$pkg"); fi
done

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
	-I "$fw" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J "$t/aapt-r" -F "$t/resources.ap_"

# Debian's framework (API 29) lacks android:lStar (API 31), so fix_res dropped it from
# androidx.core's ColorStateListItem; androidx.core reads it on API 31 and later. Put it back into
# every generated R, in the id order aapt uses (after android:alpha, before the library's attrs).
find "$t/aapt-r" -name R.java -exec perl -0pi -e '
	s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
	s/(ColorStateListItem_alpha = )(\d+)/$1.($2 + 1)/e;
	s/(ColorStateListItem_lStar = )(\d+)/$1.($2 + 1)/e;
	s/(public static final int ColorStateListItem_android_alpha = 1;)/$1\n        public static final int ColorStateListItem_android_lStar = 2;/;
' {} +

# Only the R files whose text changed are copied to the compiled sources, so that a build with
# the same resources compiles nothing again.
(cd "$t/aapt-r" && find . -name R.java) | while read -r f; do
	if ! cmp -s "$t/aapt-r/$f" "$t/generated-sources/r/$f"; then
		mkdir -p "$(dirname "$t/generated-sources/r/$f")"
		cp "$t/aapt-r/$f" "$t/generated-sources/r/$f"
	fi
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.calrerio.smart_analysis
PROPS
