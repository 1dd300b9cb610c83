#!/usr/bin/env bash
# Runs before the Maven build (see README):
# 1. Installs Debian's aapt and framework resources when they are missing.
# 2. Maven puts no AAR on a class path: fetches the androidx AARs that the app and its tests use,
#    takes each one's classes.jar (and an R class made from its R.txt), and installs them as two
#    plain jars into the file repository target/aar-repo, which pom.xml names:
#    local.aar:androidx-main:1 (what the app runs on) and local.aar:androidx-test:1 (test host).
# 3. Compiles the manifest and src/main/res into target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
MAIN_AARS="androidx.core:core:1.13.1 androidx.core:core-ktx:1.2.0 androidx.activity:activity:1.9.3
androidx.fragment:fragment:1.8.5 androidx.biometric:biometric:1.1.0 androidx.credentials:credentials:1.3.0
androidx.autofill:autofill:1.1.0 androidx.annotation:annotation-experimental:1.4.0
androidx.appcompat:appcompat:1.2.0 androidx.appcompat:appcompat-resources:1.2.0
androidx.arch.core:core-runtime:2.2.0 androidx.cursoradapter:cursoradapter:1.0.0
androidx.customview:customview:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata:2.6.2
androidx.lifecycle:lifecycle-livedata-core:2.6.2 androidx.lifecycle:lifecycle-runtime:2.6.2
androidx.lifecycle:lifecycle-viewmodel:2.6.2 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2
androidx.loader:loader:1.0.0 androidx.profileinstaller:profileinstaller:1.3.1
androidx.savedstate:savedstate:1.2.1 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0"
TEST_AARS="androidx.test:monitor:1.8.0"
REPO=target/aar-repo/local/aar

bundle() { # name coordinates...
  local name=$1; shift
  local work=target/aar-work/$name
  rm -rf "$work"; mkdir -p "$work/classes" "$work/r-src"
  for coord in "$@"; do
    IFS=: read -r g a v <<<"$coord"
    local aar=~/.m2/repository/${g//.//}/$a/$v/$a-$v.aar
    [ -f "$aar" ] || mvn -q dependency:get -Dartifact="$coord:aar" -Dtransitive=false
    unzip -qo "$aar" classes.jar -d "$work/$a" && unzip -qo "$work/$a/classes.jar" -d "$work/classes"
    # The library's R class, with the ids of its R.txt, as the app build would generate it.
    local pkg
    pkg=$(unzip -p "$aar" AndroidManifest.xml | tr '\n' ' ' | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    if unzip -p "$aar" R.txt 2>/dev/null | grep -q .; then
      mkdir -p "$work/r-src/${pkg//.//}"
      unzip -p "$aar" R.txt | awk -v pkg="$pkg" '
        { cls[$2] = 1; line = ($1 == "int[]") ? "int[] " $3 " = " substr($0, index($0, "{")) ";" : "int " $3 " = " $4 ";"
          gsub(/\{/, "new int[] {", line); body[$2] = body[$2] "    public static " line "\n" }
        END { print "package " pkg ";\npublic final class R {"
              for (c in cls) print "  public static final class " c " {\n" body[c] "  }"
              print "}" }' > "$work/r-src/${pkg//.//}/R.java"
    fi
  done
  if [ -n "$(find "$work/r-src" -name R.java)" ]; then
    javac -nowarn -d "$work/classes" $(find "$work/r-src" -name R.java)
  fi
  rm -f "$work/classes/META-INF/MANIFEST.MF"
  mkdir -p "$REPO/$name/1"
  (cd "$work/classes" && jar cf "$OLDPWD/$REPO/$name/1/$name-1.jar" .)
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>local.aar</groupId><artifactId>%s</artifactId><version>1</version></project>\n' \
    "$name" > "$REPO/$name/1/$name-1.pom"
}
[ -f "$REPO/androidx-main/1/androidx-main-1.jar" ] || bundle androidx-main $MAIN_AARS
[ -f "$REPO/androidx-test/1/androidx-test-1.jar" ] || bundle androidx-test $TEST_AARS
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$FRAMEWORK_RES" -F target/resources.ap_
