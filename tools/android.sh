#!/usr/bin/env bash
# Build steps Maven has no plugin for, run by maven-antrun-plugin inside the build directory.
#   android.sh main <basedir> <app package> <library packages>
#     unpacks each main AAR (aars/) and puts its classes into classes/; aapt then compiles the
#     app's manifest, resources and assets with the AARs' resources into generated-sources/r
#     (R classes) and resources.ap_, which Robolectric loads through test_config.properties.
#   android.sh test
#     puts the test AARs' classes (test-aars/) into test-classes/ with test_config.properties, and
#     makes the key the replacement server (stubs/servers) serves imagetool.example's TLS with;
#     the tests' JVM trusts it (surefire's argLine).
set -euo pipefail
unpack() { # <aar folder> <unpack folder> <classes folder>
    rm -rf "$2"; mkdir -p "$2" "$3"
    for a in "$1"/*.aar; do unzip -qo "$a" -d "$2/$(basename "$a" .aar)"; done
    for j in "$2"/*/classes.jar "$2"/*/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$3"; fi
    done
}
if [ "$1" = main ]; then
    base=$2
    unpack aars aar-x classes
    res=()
    for d in aar-x/*/res; do if [ -d "$d" ]; then res+=(-S "$d"); fi; done
    rm -rf generated-sources/r; mkdir -p generated-sources/r
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        --custom-package "$3" --extra-packages "$4" -J generated-sources/r \
        -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
        -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
        -F resources.ap_
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
        "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" "$3" > test_config.properties
else
    unpack test-aars test-aar-x test-classes
    mkdir -p test-classes/com/android/tools
    cp test_config.properties test-classes/com/android/tools/
    if [ ! -f imagetool.p12 ]; then
        keytool -genkeypair -alias imagetool -keyalg RSA -keysize 2048 -validity 3650 \
            -dname CN=imagetool.example -ext SAN=dns:imagetool.example,dns:splashfeed.example -keystore imagetool.p12 \
            -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
    fi
fi
