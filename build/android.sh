#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that Maven copied, puts their
# classes on the class path, runs Debian's aapt over the app's and the AARs' resources (R sources
# and a resources apk for Robolectric), and builds the native stand-in library of stubs/native.
# Usage: android.sh <build dir> <java home>
set -euo pipefail
B=$1
JH=$2
cd "$(dirname "$0")/.."

unpack() { # unpack <aar> <classes dir>
	local dir=$B/aar/$(basename "$1" .aar)
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$1" -d "$dir"
	fi
	mkdir -p "$2"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
	done
	return 0
}

res=()
packages=()
for aar in "$B"/aars/main/*.aar; do
	unpack "$aar" "$B/classes"
	dir=$B/aar/$(basename "$aar" .aar)
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
for aar in "$B"/aars/all/*.aar; do
	[ -f "$B/aars/main/$(basename "$aar")" ] || unpack "$aar" "$B/test-classes"
done

rm -rf "$B/generated-sources/r"
mkdir -p "$B/generated-sources/r"
packages+=(net.wellenix.android.pdf417scanner)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$B/generated-sources/r" -F "$B/resources.apk" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belnonex.ru.gdc.notaryact
PROPS

mkdir -p "$B/native"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
	-o "$B/native/libidscan_barcode_reader.so" stubs/native/idscan_barcode_reader.c
