#!/bin/sh
# Unpacks each AAR that Maven copied into the current folder: its classes.jar and its res/.
# Debian's aapt reads no <id name="..."/> tag in values, so those become <item type="id">, and its
# framework-res has no android:lStar, so that attribute is dropped.
set -e
for f in *.aar; do
  mkdir -p "${f%.aar}"
  (cd "${f%.aar}" && jar xf "../$f" classes.jar res)
done
for v in */res/values*/*.xml; do
  [ -e "$v" ] && sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/"android:lStar"/d' "$v"
done
true
