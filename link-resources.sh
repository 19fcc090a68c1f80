#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AAR libraries that dependency:copy-dependencies put in
# target/aar, puts their classes on the class path (target/classes, or target/test-classes for the test
# libraries), links their resources with the app's against Debian's API 29 framework, writes the
# libraries' R classes, and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/res-flat $t/generated-sources/r
mkdir -p $t/aar-x $t/res-flat $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
packages=()
for aar in $t/aar/*/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$x"
    classes=$t/classes
    [[ $aar == $t/aar/test/* ]] && classes=$t/test-classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/*'
    done
    if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
        # API 30+ folders name framework symbols that API 29 lacks
        rm -rf "$x"/res/*-v3[0-9]*
        aapt2 compile --dir "$x/res" -o $t/res-flat/"$(basename "$x")".zip
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
inputs=()
for flat in $t/res-flat/*.zip $t/app-res.zip; do inputs+=(-R "$flat"); done
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay --java $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${inputs[@]}"
# The app's own R is the committed src/main/java/com/example/dpp/R.java
rm $t/generated-sources/r/com/example/dpp/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
PROPS
