#!/bin/sh
# Debian's aapt and the framework resources that it links against (the build has no Android SDK).
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
DEBIAN_FRONTEND=noninteractive apt-get update -q && apt-get install -y -q --no-install-recommends aapt android-framework-res
