#!/usr/bin/env bash
# Unpacks the AndroidX AARs, runs Debian's aapt once over the app's and the AARs' resources
# (R for every package, and target/resources.ap_ for Robolectric), and puts the AARs' classes
# on the class path. Called by the pom (antrun) with: framework-res.apk, main AARs, test AARs.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK="$1"; MAIN_AARS="$2"; TEST_AARS="${3:-}"
T=target
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/generated-sources/r $T/classes $T/test-classes
RES_ARGS=(); PKGS="com.torsavio"
for aar in $MAIN_AARS; do
	name=$(basename "$aar" .aar)
	d=$T/aars/$name
	unzip -qo "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		# aapt1 does not take <id name="x"/> in values files; <item type="id"> means the same.
		find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
		RES_ARGS+=(-S "$d/res")
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
		[ -n "$pkg" ] && PKGS="$PKGS:$pkg"
	fi
done
for aar in $TEST_AARS; do
	d=$T/aars/test-$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
	-S src/main/res "${RES_ARGS[@]}" --extra-packages "$PKGS" \
	-J $T/generated-sources/r -F $T/resources.ap_
# aapt writes Manifest.java for the declared <permission>; the first commit holds its own.
rm -f $T/generated-sources/r/com/jaldemex/mycamview/Manifest.java
