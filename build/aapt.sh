#!/bin/sh
# Unpacks the androidx AARs that Maven copied into target/aars (Maven puts no AAR on a class
# path): their classes go to target/classes (main) or target/test-classes (test). Then Debian's
# aapt compiles the app's and the AARs' resources into target/resources.ap_ and writes the
# library R classes; the project's own hand-written R.java stays, aapt's copy of it is dropped.
set -e
T=target
unpack() {
    mkdir -p "$2"
    for f in "$T"/aars/"$1"/*; do
        n=$(basename "$f")
        case "$n" in
            *.jar) (cd "$2" && unzip -qo "$OLDPWD/$f") ;;
            *.aar)
                d="$T/aar/${n%.aar}"
                rm -rf "$d" && mkdir -p "$d" && (cd "$d" && unzip -qo "$OLDPWD/$f")
                for j in "$d"/classes.jar "$d"/libs/*.jar; do
                    [ -f "$j" ] && (cd "$2" && unzip -qo "$OLDPWD/$j")
                done
                [ "$1" = main ] || rm -rf "$d/res" ;;
        esac
    done
}
unpack main "$T/classes"
unpack test "$T/test-classes"
res="" pkgs=""
for d in "$T"/aar/*; do
    [ -d "$d/res" ] || continue
    v="$d/res/values/values.xml"
    [ -f "$v" ] && sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$v"
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="${pkgs:+$pkgs:}$p"
done
mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/com/torvovel/app/R.java"
