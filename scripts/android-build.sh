#!/usr/bin/env bash
# Build step for what Maven can't do for Android: puts the classes of the AARs that
# copy-dependencies left in target/aar/{main,test} on the class path, writes each library's R class
# from its R.txt, packages src/main/res with Debian's aapt into the resource apk that Robolectric
# reads, and makes the library server stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
next_id=$((0x7f200000))
for scope in main test; do
  out=target/$([ "$scope" = main ] && echo classes || echo test-classes)
  mkdir -p "$out" target/aar-r/$scope
  for aar in target/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    work=target/aar-x/$(basename "$aar" .aar)
    rm -rf "$work" && mkdir -p "$work" && unzip -q -o "$aar" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    [ -s "$work/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    dir=target/aar-r/$scope/${pkg//.//}
    mkdir -p "$dir"
    # R.txt gives 0x0 for every id; View.setTag needs application ids, so each gets a distinct one.
    count=$(awk -v pkg="$pkg" -v first="$next_id" -v out="$dir/R.java" '
      $1 == "int" && $2 != "styleable" { v[$2] = v[$2] sprintf("    public static int %s = 0x%x;\n", $3, first + n++) }
      $1 == "int" && $2 == "styleable" { v[$2] = v[$2] sprintf("    public static int %s = %s;\n", $3, $4) }
      $1 == "int[]" { name = $3; sub(/^int\[\] styleable [^ ]+ /, ""); v["styleable"] = v["styleable"] sprintf("    public static int[] %s = %s;\n", name, $0) }
      END {
        printf "package %s;\npublic final class R {\n", pkg > out
        for (t in v) printf "  public static final class %s {\n%s  }\n", t, v[t] > out
        print "}" > out
        print n + 0
      }' "$work/R.txt")
    next_id=$((next_id + count))
  done
  sources=$(find target/aar-r/$scope -name R.java)
  [ -z "$sources" ] || javac -nowarn -d "$out" $sources
done
mkdir -p target/test-classes/com/android/tools
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torlenor.video.client
PROPS
# The library server stand-in's certificate, for 127.0.0.1; the test JVM trusts this store.
[ -f target/library-server.p12 ] || keytool -genkeypair -noprompt -alias library -keyalg RSA \
  -keysize 2048 -validity 3650 -dname CN=127.0.0.1 -ext SAN=IP:127.0.0.1 -storetype PKCS12 \
  -keystore target/library-server.p12 -storepass library -keypass library
