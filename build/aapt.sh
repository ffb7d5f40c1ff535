#!/bin/sh
# Unpacks each AAR that Maven copied into target/aars into a folder of its own, puts its classes.jar
# into target/classes, and runs aapt over the app's resources and theirs: R.java and resources.ap_.
# $1: the framework-res.apk to link against.
set -e
cd target
mkdir -p classes tmp generated-sources/r
res="" packages=""
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I "$1" --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
