# Puts the classes of the AARs that Maven copied into target/ on the class paths, then makes the
# resources apk that Robolectric loads and the library R classes with aapt (the committed R.java stays the app's R).
set -e
cd target
rm -rf gen unpacked && mkdir -p classes test-classes gen
resources=() packages=()
for aar in aar/*.aar test-aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=classes && [[ $aar == test-aar/* ]] && classes=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [[ $aar == aar/* && -d $dir/res ]]; then
    # This aapt rejects <id name="x"/>, and API 29 has no android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    resources+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F resources.apk -m -J gen
rm gen/com/go/nodns/R.java
javac -nowarn -d classes $(find gen -name R.java)
