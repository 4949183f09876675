#!/usr/bin/env bash
# Links the app's resources with the AARs' resources through Debian's aapt, writes R.java for the app and each
# library package, the resource package Robolectric loads, and Robolectric's test_config.properties.
set -euo pipefail
base="$1"
target="$base/target"
pkg=com.pelnovo.mybillpayment
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aars" "$target/aar-classes" "$target/generated-sources/r" "$target/merged-manifest"
mkdir -p "$target/aars" "$target/aar-classes" "$target/generated-sources/r" "$target/merged-manifest" \
         "$target/generated-test-resources/com/android/tools"

res_args=()
packages=()
providers=""
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # aapt v1 refuses a format on attributes that redeclare the framework's android:* attributes
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" (name="android:)/<attr \1/g; s/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' {} +
        res_args+=(-S "$dir/res")
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes"
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    # no manifest merger here: take over the libraries' content providers
    providers+=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | grep -o '<provider[^>]*/>' | sed "s/\${applicationId}/$pkg/g" || true)
done
rm -rf "$target/aar-classes/META-INF"

manifest="$target/merged-manifest/AndroidManifest.xml"
if [ -n "$providers" ]; then
    awk -v p="$providers" '{ if (!done && sub(/<\/application>/, p "</application>")) done = 1; print }' \
        "$base/src/main/AndroidManifest.xml" > "$manifest"
else
    cp "$base/src/main/AndroidManifest.xml" "$manifest"
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
    -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
