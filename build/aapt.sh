#!/usr/bin/env bash
# Unpacks every AAR that target/aars holds: its classes.jar (and libs/*.jar) into target/classes,
# its res/ into aapt, which makes R for the app, the packages its files import R from, and each
# AAR's own package. Robolectric reads the result through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes/com/android/tools" "$out/test-classes" "$out/generated-sources/r" "$out/aar"
res=() packages=com.zalralor.devpackage:io.rover:com.facebook
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    # Robolectric's own AARs (androidx.test) are for the tests only.
    classes="$out/classes"
    case "$name" in androidx.test.*) classes="$out/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = "$out/classes" ] || continue
    # androidx core and coordinatorlayout repeat the support library's attrs in a form aapt refuses.
    case "$name" in androidx.core.core-*|androidx.coordinatorlayout.*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$packages"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=net.manageapps.app_68494
PROPS
