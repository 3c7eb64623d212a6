"""Stand-in for Cellpose: answers `python -m cellpose ...` by running the Java stand-in
cellpose.Cellpose (stubs/java) on the ImageJ folder that the build lays out in target/ImageJ."""
import glob
import os
import sys

imagej = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..", "target", "ImageJ")
jars = [os.path.join(imagej, "ij.jar")] + glob.glob(os.path.join(imagej, "plugins", "jars", "*.jar"))
os.execvp("java", ["java", "-Djava.awt.headless=true", "-cp", os.pathsep.join(jars), "cellpose.Cellpose"]
          + sys.argv[1:])
