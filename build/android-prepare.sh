#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, makes R and the resource apk with aapt, and writes what the
# tests need: Robolectric's test_config.properties, the API stand-in's key and a hosts file.
# Usage: android-prepare.sh <build dir> <framework-res.apk> <api host> <store password>
set -euo pipefail
B=$1; FRAMEWORK=$2; HOST=$3; PASS=$4
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"

res_args=(); packages=()
for aar in "$B"/aars/*.aar; do
    dir="$B/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # Robolectric's own AAR (androidx.test) belongs to the tests only.
    case "$(basename "$aar")" in monitor-*|espresso-*) out="$B/test-classes";; *) out="$B/classes";; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not know the <id> tag.
        sed -i 's/<id /<item type="id" /g' "$dir"/res/values*/*.xml 2>/dev/null || true
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$B/generated-sources/r" -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.cyratro.keelungsmartlamprepairrequestplatform
EOF

# The API stand-in's key (also the tests' trust store) and the host name pointing at this machine.
if [ ! -f "$B/api.p12" ]; then
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$HOST" \
        -ext "SAN=dns:$HOST" -storetype PKCS12 -keystore "$B/api.p12" -storepass "$PASS" -keypass "$PASS" \
        >/dev/null 2>&1
fi
echo "127.0.0.1 $HOST" > "$B/hosts"
