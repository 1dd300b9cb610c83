#!/usr/bin/env bash
# Runs before the Maven build (see README):
# 1. Installs Debian's aapt and framework resources when they are missing.
# 2. Compiles the manifest, src/main/res and the androidx libraries' resources into
#    target/resources.ap_, which Robolectric loads.
# 3. Maven puts no AAR on a class path: takes the classes.jar of each androidx AAR that the app and
#    its tests use, with the library's R class, and installs them as two plain jars into the file
#    repository target/aar-repo, which pom.xml names: local.aar:androidx-main:1 (what the app runs
#    on) and local.aar:androidx-test:1 (the test host's).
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
WORK=target/aar-work
rm -rf "$WORK"; mkdir -p "$WORK/androidx-main" "$WORK/androidx-test" "$WORK/res" "$WORK/r-gen"
PACKAGES=""

unpack() { # bundle coordinates...
  local name=$1; shift
  for coord in "$@"; do
    IFS=: read -r g a v <<<"$coord"
    local aar=~/.m2/repository/${g//.//}/$a/$v/$a-$v.aar
    [ -f "$aar" ] || mvn -q dependency:get -Dartifact="$coord:aar" -Dtransitive=false
    unzip -qo "$aar" classes.jar -d "$WORK/$a" && unzip -qo "$WORK/$a/classes.jar" -d "$WORK/$name"
    PACKAGES="$PACKAGES:$(unzip -p "$aar" AndroidManifest.xml | tr '\n' ' ' | sed -n 's/.*package="\([^"]*\)".*/\1/p')"
    unzip -qo "$aar" 'res/*' -d "$WORK/res/$a" 2>/dev/null || true
  done
}
unpack androidx-main $MAIN_AARS
unpack androidx-test $TEST_AARS
# Debian's aapt reads neither <id> tags nor attributes newer than its framework (android:lStar).
find "$WORK/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +

# The app's resources and the libraries' resources in one table, as the app build merges them;
# public.xml keeps the app's ids at R.java's values.
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res $(for d in "$WORK"/res/*/res; do printf -- '-S %s ' "$d"; done) \
  --auto-add-overlay --extra-packages "${PACKAGES#:}" -I "$FRAMEWORK_RES" -F target/resources.ap_ -J "$WORK/r-gen"
# Each library's R class holds the merged ids, as the app build generates it.
for pkg in ${PACKAGES//:/ }; do
  mkdir -p "$WORK/r-src/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" "$(find "$WORK/r-gen" -name R.java | head -1)" > "$WORK/r-src/${pkg//.//}/R.java"
done
javac -nowarn -d "$WORK/androidx-main" $(find "$WORK/r-src" -name R.java)

rm -rf ~/.m2/repository/local/aar  # Maven's copy of the previous jars
for name in androidx-main androidx-test; do
  rm -f "$WORK/$name/META-INF/MANIFEST.MF"
  mkdir -p "$REPO/$name/1"
  (cd "$WORK/$name" && jar cf "$OLDPWD/$REPO/$name/1/$name-1.jar" .)
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>local.aar</groupId><artifactId>%s</artifactId><version>1</version></project>\n' \
    "$name" > "$REPO/$name/1/$name-1.pom"
done
