#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes into target/classes, makes R.java and the resource apk
# with Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
mkdir -p $target/classes $target/generated-sources/r $target/test-classes/com/android/tools
res_args=()
packages=()
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir -p "$aar"
    (cd "$aar" && jar xf "$OLDPWD/$file" classes.jar res AndroidManifest.xml)
    if [ -f "$aar/classes.jar" ]; then
        (cd $target/classes && jar xf "$OLDPWD/$aar/classes.jar")
    fi
    if [ -d "$aar/res" ]; then
        # this aapt refuses <id name="x"/> inside <resources>
        find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $target/generated-sources/r \
    -F $target/resources.ap_ --extra-packages "$extra"
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.atomslabs.sighthd
PROPS
