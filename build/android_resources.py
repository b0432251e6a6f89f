#!/usr/bin/env python3
"""Puts the AARs on the class paths and compiles the resources with Debian's aapt (v1).

Maven copies every AAR of the build (target/aar-main: main scope, target/aar-all: with the tests).
This unzips their classes into target/classes (test-only ones into target/test-classes), makes the
aapt2-era library resources readable to aapt v1, compiles the app's and the libraries' resources
into target/resources.ap_ with the ids that the checked-in R.java holds (res/values/public.xml),
generates R for the library packages only, and writes the manifest and the test_config.properties
that Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
NAME = "{%s}name" % ANDROID
ET.register_namespace("android", ANDROID)

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
work = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
main = {os.path.basename(p) for p in glob.glob(os.path.join(target, "aar-main", "*.aar"))}
modules = {}
resources, packages, activities = [], [], []
for aar in sorted(glob.glob(os.path.join(target, "aar-all", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(work, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    classes = os.path.join(target, "classes" if name + ".aar" in main else "test-classes")
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith(".kotlin_module"):
                    if entry in modules:
                        print(f"warning: {entry} of {name} replaces the one of {modules[entry]}")
                    modules[entry] = name
            z.extractall(classes)
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    for activity in ET.fromstring(manifest).iter("activity"):
        activity.set(NAME, re.sub(r"^\.", package + ".", activity.get(NAME)))
        activities.append(ET.tostring(activity, encoding="unicode"))
    res = os.path.join(folder, "res")
    if os.path.isdir(res) and os.listdir(res):
        for values in glob.glob(os.path.join(res, "values*", "*.xml")):
            text = open(values, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if fixed != text:
                open(values, "w", encoding="utf-8").write(fixed)
        resources.append(res)
    rtxt = os.path.join(folder, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and package not in packages:
        packages.append(package)

manifest = open(os.path.join(base, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
merged = os.path.join(target, "AndroidManifest.xml")
open(merged, "w", encoding="utf-8").write(manifest.replace("</application>", "".join(activities) + "\n    </application>"))
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", merged, "-I", framework,
           "-S", os.path.join(base, "src", "main", "res")]
for res in resources:
    command += ["-S", res]
command += ["-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
subprocess.run(command, check=True)
# The app's own R is the checked-in src/main/java/.../R.java.
os.remove(os.path.join(gen, "com", "ralrero", "telcoaio", "android", "R.java"))
config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write(f"android_merged_manifest={merged}\nandroid_resource_apk={apk}\n"
              "android_custom_package=com.ralrero.telcoaio.android\n")
