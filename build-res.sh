#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied to target/aar (their classes
# into target/classes), links their resources with src/main/res through aapt2 into target/app.ap_,
# and compiles the R classes that the link writes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x flat r-gen
mkdir -p classes aar-x flat r-gen
res=() pkgs=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar-x/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "flat/$name.zip"
        res+=(-R "flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link -I framework.jar --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
    --java r-gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}" -R flat/app.zip -o app.ap_
javac -nowarn -d classes $(find r-gen -name '*.java')
