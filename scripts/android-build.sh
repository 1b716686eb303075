#!/bin/sh
# Build step that Maven runs before compiling (pom.xml, exec-maven-plugin):
# - unpacks each AAR that Maven copied to target/aar and puts its classes on the class path by
#   unpacking them into target/classes (target/test-libs, which surefire adds, for the test-only
#   androidx.test AARs);
# - compiles the app's resources and the AARs' res/ with Debian's aapt into R.java (the app's
#   package and each library's own R package) and target/resources.ap_, which Robolectric reads;
# - makes the stand-in's certificate (stubs/), which the test JVM trusts.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-libs $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$aar")")
    case "$(basename "$d")" in
        androidx.test*) out=$T/test-libs ;;
        *) out=$T/classes ;;
    esac
    if [ -f "$d/classes.jar" ]; then
        (cd $out && jar xf "../../$d/classes.jar")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
rm -rf $T/classes/META-INF $T/test-libs/META-INF
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | grep -v '^org.calmelio.ytanalytics$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_

if [ ! -f $T/standin.p12 ]; then
    SAN=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", sep, $2; sep = "," }' stubs/hosts)
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=YouTube stand-in" -ext "SAN=$SAN" \
        -keystore $T/standin.p12 -storetype PKCS12 -storepass standin -keypass standin
fi
