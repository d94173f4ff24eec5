#!/usr/bin/env bash
# Puts androidx.core's classes on the class paths (target/classes), links the app's resources with
# androidx.core's into target/app.apk with Debian's aapt2, keeping the ids that R.java gives them,
# writes androidx.core's R class, and tells Robolectric where the linked resources are
# (com/android/tools/test_config.properties on the test class path).
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
out=target/aapt
rm -rf "$out"
mkdir -p "$out/java" target/classes target/test-classes/com/android/tools
for aar in core monitor; do
    rm -rf "target/aar/$aar" && mkdir -p "target/aar/$aar"
    (cd "target/aar/$aar" && jar xf "../$aar.aar")
done
(cd target/classes && jar xf ../aar/core/classes.jar)

# "package:type/name = 0x7f......" for every id of an R.java; style names take dots in XML.
ids() {
    awk -v pkg="$2" '
        /static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
        /static (final )?int [A-Za-z_0-9]+ *= *0x/ {
            line = $0; sub(/^.*static (final )?int +/, "", line); split(line, kv, /[ =;]+/)
            name = kv[1]; if (type == "style") gsub(/_/, ".", name)
            print pkg ":" type "/" name " = " kv[2]
        }' "$1" | sort
}
ids src/main/java/com/zenteto/android/R.java com.zenteto.android > "$out/stable-ids.txt"

"$aapt2" compile --dir target/aar/core/res -o "$out/core.zip"
"$aapt2" compile --dir src/main/res -o "$out/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
"$aapt2" link -I "$framework" --manifest src/main/AndroidManifest.xml \
    --stable-ids "$out/stable-ids.txt" --extra-packages androidx.core --auto-add-overlay \
    "${assets[@]}" --java "$out/java" -o target/app.apk "$out/core.zip" "$out/app.zip"

# The first commit's R.java stands; every id it names must be linked, with that value.
ids "$out/java/com/zenteto/android/R.java" com.zenteto.android > "$out/linked-ids.txt"
missing=$(comm -23 "$out/stable-ids.txt" "$out/linked-ids.txt")
if [ -n "$missing" ]; then
    echo "resources: R.java names ids that the linked resources lack:" >&2
    echo "$missing" >&2
    exit 1
fi
rm "$out/java/com/zenteto/android/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.apk
android_custom_package=com.zenteto.android
PROPS
