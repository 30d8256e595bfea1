#!/bin/bash
# Takes the AARs that Maven copied to target/aar apart: their classes go onto the class path
# (target/classes, or target/test-classes for test AARs), their res is compiled by aapt with the
# app's own into R classes and the resource apk that Robolectric loads (test_config.properties).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
target=$(cd "$target" && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=()
for scope in main test; do
    dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-x/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
PROPS
# The backend stand-in's self-signed certificate for every host name in stubs/hosts (made here,
# never committed): keystore.p12 is served by its HttpsServer, truststore.p12 is trusted by the tests.
keys="$target/backend"
if [ ! -f "$keys/truststore.p12" ] || [ "$base/stubs/hosts" -nt "$keys/truststore.p12" ]; then
    quiet() { local out; out=$("$@" 2>&1) || { echo "$out" >&2; return 1; }; }
    rm -rf "$keys" && mkdir -p "$keys"
    san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' "$base/stubs/hosts")
    quiet keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
        -ext "SAN=$san" -keystore "$keys/keystore.p12" -storetype PKCS12 -storepass changeit
    quiet keytool -exportcert -rfc -alias backend -keystore "$keys/keystore.p12" -storepass changeit -file "$keys/backend.pem"
    quiet keytool -importcert -noprompt -alias backend -file "$keys/backend.pem" \
        -keystore "$keys/truststore.p12" -storetype PKCS12 -storepass changeit
fi
