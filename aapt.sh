#!/bin/sh
# Unpacks each AAR given into target/aar/N and runs aapt on the app's resources and the AARs',
# making R (target/generated-sources/r) and the compiled resources (target/resources.ap_).
set -e
rm -rf target/aar target/generated-sources/r
mkdir -p target/generated-sources/r
n=0; res=""; pkgs=""
for aar in "$@"; do
    n=$((n + 1))
    mkdir -p target/aar/$n
    (cd target/aar/$n && jar xf "$aar")
    if [ -n "$(ls -A target/aar/$n/res 2>/dev/null)" ]; then
        res="$res -S target/aar/$n/res"
        pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/$n/AndroidManifest.xml)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "$pkgs" -J target/generated-sources/r -F target/resources.ap_
