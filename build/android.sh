#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes into target/classes, and
# compiles src/main/res with every androidx and other AAR's res through Debian's aapt: it writes R.java for the app and
# each library package, the resource apk, and the test config that points Robolectric at them.
set -e
target="$1"
aars="$target/aars"
res=(-S src/main/res)
pkgs=()
mkdir -p "$target/classes"
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
        done
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # the old support library's resources clash with androidx's; only its classes are used
    case "$pkg" in android.support.*|android.arch.*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=quaritia.mnf.islamicstoriesvoice
PROPS
