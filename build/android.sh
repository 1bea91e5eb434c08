#!/usr/bin/env bash
# Build steps Maven can't do for an Android app (run by exec-maven-plugin from pom.xml):
#   resources: unpack the AARs onto the class paths, compile the app's and the libraries' res with
#              Debian's aapt into target/app.ap_ and R.java, and point Robolectric at them;
#   gateway:   compile the gateway stand-in (stubs/gateway) and make its certificate, trust store
#              and hosts file, so the app reaches it under the production host name.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

resources() {
    local ex=$T/aars/exploded
    mkdir -p $ex $T/classes $T/test-classes $T/generated-sources/r
    for kind in main test; do
        local out=$T/classes; [ $kind = test ] && out=$T/test-classes
        for aar in $T/aars/$kind/*.aar; do
            [ -e "$aar" ] || continue
            local d=$ex/$(basename "$aar" .aar)
            [ -d "$d" ] && continue
            mkdir -p "$d" && unzip -qo "$aar" -d "$d"
            for jar in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d $out
            done
            # aapt v1 reads older resource syntax: rewrite a copy of the library's res.
            if [ -d "$d/res" ]; then
                find "$d/res" -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
                    -e 's#<attr format="[^"]+" (name="android:)#<attr \1#g' {} +
                find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            fi
        done
    done
    # Each library package with resources gets its own R; androidx.cardview's R is in src/main/java.
    local pkgs="" res=""
    for d in $ex/*/; do
        [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
        res="$res -S $d/res"
        local p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ "$p" = androidx.cardview ] || pkgs="$pkgs:$p"
    done
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
        -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "${pkgs#:}" -F $T/app.ap_
    mkdir -p $T/test-classes/com/android/tools
    cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.quademex.azs
PROPS
}

gateway() {
    local g=$T/gateway
    mkdir -p $g/classes
    javac -nowarn --release 17 -encoding UTF-8 -d $g/classes $(find stubs/gateway -name '*.java')
    if [ ! -f $g/truststore.p12 ]; then
        keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 \
            -dname CN=mobile-gateway.example -ext SAN=dns:mobile-gateway.example,dns:localhost,ip:127.0.0.1 \
            -storetype PKCS12 -keystore $g/gateway.p12 -storepass changeit
        keytool -exportcert -alias gateway -keystore $g/gateway.p12 -storepass changeit -file $g/gateway.cer
        keytool -importcert -noprompt -alias gateway -file $g/gateway.cer \
            -storetype PKCS12 -keystore $g/truststore.p12 -storepass changeit
    fi
    printf '127.0.0.1 mobile-gateway.example\n127.0.0.1 localhost\n' > $g/hosts
}

"$@"
