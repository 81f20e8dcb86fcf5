#!/usr/bin/env bash
# Шаг сборки вместо Android Gradle Plugin (его запускает pom.xml в generate-sources):
# распаковывает AAR-библиотеки (классы в target/classes, только тестовые в target/test-classes),
# собирает ресурсы приложения, stubs/res и библиотек Debian'овским aapt в target/resources.ap_,
# делает R для приложения и каждой библиотеки и пишет настройки Robolectric.
set -euo pipefail

base=$(cd "$(dirname "$0")" && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

# aapt и ресурсы фреймворка из пакетов Debian (CI идёт от root на чистой машине)
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y aapt android-framework-res \
        || { apt-get update && apt-get install -y aapt android-framework-res; }
fi

work="$target/aar-unpacked"
res_dirs=()
packages=()
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Классы AAR кладутся в каталог классов; *.kotlin_module получают имя библиотеки,
# чтобы одноимённые файлы разных библиотек не затёрли друг друга.
unpack_classes() {
    local jar=$1 name=$2 out=$3 tmp
    tmp=$(mktemp -d)
    unzip -qo "$jar" -d "$tmp"
    rm -f "$tmp/META-INF/MANIFEST.MF"
    if [ -d "$tmp/META-INF" ]; then
        for module in "$tmp"/META-INF/*.kotlin_module; do
            [ -e "$module" ] && mv "$module" "$tmp/META-INF/$name-$(basename "$module")"
        done
    fi
    cp -r "$tmp"/. "$out"
    rm -rf "$tmp"
}

for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    into="$target/classes"
    [ -f "$target/aar/main/$name.aar" ] || into="$target/test-classes"
    dir="$work/$name"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$name" "$into"
    for jar in "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unpack_classes "$jar" "$name-$(basename "$jar" .jar)" "$into"
    done
    # Ресурсы и R нужны только от библиотек самого приложения
    [ "$into" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # Ресурсы написаны для aapt2: то, что aapt v1 не понимает, переписывается в копии
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Своя библиотека в stubs/ со своими ресурсами (замена chatkit)
packages+=(com.stfalcon.chatkit)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" -S "$base/stubs/res" "${res_dirs[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -0 arsc -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.ixlelio.ntc.autoinformer
EOF
