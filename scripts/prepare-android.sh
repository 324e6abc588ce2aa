#!/usr/bin/env bash
# Prepares what Maven alone cannot: it unpacks each AAR that copy-dependencies left in target/aar
# (classes.jar into target/classes, an R class for its package from R.txt with distinct non-zero
# ids), then packs the app's own res/ with Debian's aapt into target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; rsrc=$out/generated-sources/r; work=$out/aar-unpacked
mkdir -p "$out/classes" "$rsrc" "$work"
next=1
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$work/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  file=$rsrc/${pkg//.//}/R.java; mkdir -p "$(dirname "$file")"
  next=$(awk -v pkg="$pkg" -v start="$next" -v file="$file" '
    function id(type){ if(!(type in tnum)) tnum[type]=++types; return sprintf("0x7f%02x%04x", tnum[type]+0x20, (++count[type])+start) }
    { type=$2; body[type]=body[type] sprintf("    public static %s %s = ", $1, $3)
      if($1=="int[]"){ n=0; s=""; for(i=5;i<NF;i++){ v=$i; sub(/,$/,"",v); if(v ~ /^0x/) s=s (n++?",":"") (v=="0x0"?id("attr"):v) } body[type]=body[type] "{" s "};\n" }
      else if(type=="styleable") body[type]=body[type] $4 ";\n"
      else body[type]=body[type] id(type) ";\n"
      used++ }
    END{ printf "package %s;\n\npublic final class R {\n", pkg > file
      for(t in body) printf "  public static final class %s {\n%s  }\n", t, body[t] > file
      print "}" > file; print start+used+1 }' "$dir/R.txt")
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
# A newer build of the app (version code 92), which the update test publishes on the update host.
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk \
  --version-code 92 --version-name 1.11.43 --replace-version -F "$out/update-92.apk"
