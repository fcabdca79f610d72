#!/bin/bash
# Stand-in for the maker's release of a new build (see README): puts goKDS.apk with versionCode N,
# signed with the maker's key (target/release.p12, made on first use; bin/start's tablet has the
# build signed with it installed), and its revision.txt where stubs/backoffice.py serves them.
# The APK holds a manifest only, which is all the tablet's checks read.
# Usage: stubs/release.sh N
cd "$(dirname "$0")/.."
n=${1:?usage: stubs/release.sh VERSION_CODE}
out=stubs/backoffice/data/goKDS_apk
key=target/release.p12
mkdir -p target "$out"
[ -f $key ] || keytool -genkeypair -keystore $key -storepass kdsrelease -alias kds -dname CN=kds \
    -keyalg RSA -validity 10000 > /dev/null 2>&1 || exit 1
tmp=$(mktemp -d)
echo "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.fenletor.gokds\"
    android:versionCode=\"$n\" android:versionName=\"$n\"/>" > $tmp/AndroidManifest.xml
aapt package -f -M $tmp/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $out/goKDS.apk &&
    jarsigner -keystore $key -storepass kdsrelease $out/goKDS.apk kds > /dev/null &&
    echo "{\"versionCode\":$n}" > $out/revision.txt && echo "released versionCode $n in $out"
rm -rf $tmp
