#!/usr/bin/env python3
"""Unpacks each AAR in target/libs/aar-files into target/libs/aar/<name>/ and puts the classes of its
classes.jar and libs/*.jar into target/libs/classes, the android-libs module's classes."""
import glob
import os
import shutil
import zipfile

LIBS = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "target", "libs")

for aar in sorted(glob.glob(os.path.join(LIBS, "aar-files", "*.aar"))):
    out = os.path.join(LIBS, "aar", os.path.basename(aar)[:-len(".aar")])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(LIBS, "classes"))
