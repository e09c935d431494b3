#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the AARs copied to target/aars (classes into
# target/classes, res for aapt), makes R and the resource apk with aapt, writes BuildConfig and
# the test_config.properties that points Robolectric at the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r/com/lanrera $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=com.zalnotor.tokulibraryandroid
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/generated-sources/r/com/lanrera/BuildConfig.java <<JAVA
package com.lanrera;

public final class BuildConfig
{
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
JAVA
printf 'android_resource_apk=%s\nandroid_custom_package=com.lanrera\n' "$(cd $t && pwd)/resources.ap_" \
    > $t/test-classes/com/android/tools/test_config.properties
