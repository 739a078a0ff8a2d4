#!/usr/bin/env bash
# Build helper for pom.xml. "main": unpacks the AARs of target/aar/main into target/classes and
# links the app's resources with theirs through Debian's aapt, which writes the R classes and the
# resources apk that Robolectric reads. "test": unpacks the AARs that only the tests use (from
# target/aar/test) into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/target"
out=$([ "$1" = main ] && echo classes || echo test-classes)
mkdir -p "$out" unpacked
res=()
for aar in aar/"$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" = test ] && [ -e "aar/main/$(basename "$aar")" ] && continue
    dir=unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && (cd "$out" && jar xf "../$jar")
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects <id name="…"/> in values.xml
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
rm -rf "$out/META-INF/MANIFEST.MF"
[ "$1" = main ] || exit 0
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" -J generated-sources/r -F resources.ap_ \
    --extra-packages tv.fenlebex.common:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.customview.poolingcontainer:androidx.fragment:androidx.lifecycle.viewmodel:androidx.media:androidx.media3.exoplayer:androidx.media3.ui:androidx.savedstate
