/*
 * Captures the dimensions, pixel type and calibration of one opened image, chooses where its
 * single-plane copies go in the temporary directory, and registers itself in the batch. Images
 * whose copy and mask both already exist in the destination are marked as existing and get no
 * temporary directory.
 */
package segmentation;

import ij.ImagePlus;
import ij.measure.Calibration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import shared.GUV;

class ImageInfo {

    final Path root;
    final String type;
    final String title;
    final int nChannels;
    final int nSlices;
    final int nFrames;
    final int originalWidth;
    final int originalHeight;
    final int rescaledWidth;
    final int rescaledHeight;
    final boolean exists;
    final boolean isMicrons;
    final boolean isHigherDimensional;
    final Calibration calibration;
    Path copyOfOriginal;
    Path roiSet;
    ArrayList<Path> files;

    /**
     * batchInfo.tmp must be set before this runs, because both choices of root resolve against it.
     */
    ImageInfo(BatchInfo batchInfo, ImagePlus imp) throws IOException {

        title = imp.getShortTitle();
        nChannels = imp.getNChannels();
        nSlices = imp.getNSlices();
        nFrames = imp.getNFrames();
        calibration = imp.getCalibration();
        String unit = calibration.getUnit();
        isMicrons = unit.equals("micron") || unit.equals("µm") || unit.equals("um");

        originalWidth = imp.getWidth();
        originalHeight = imp.getHeight();
        double pixelWidth = imp.getCalibration().pixelWidth;
        double pixelHeight = imp.getCalibration().pixelHeight;
        // The rescaled size gives one pixel per calibration unit: 512 pixels at 0.65 microns each
        // gives floor(332.8) = 332.
        rescaledWidth = (int) Math.floor(imp.getWidth() * pixelWidth);
        rescaledHeight = (int) Math.floor(imp.getHeight() * pixelHeight);

        if (imp.getType() == ImagePlus.GRAY8) {
            type = "8-bit";
        } else if (imp.getType() == ImagePlus.GRAY16) {
            type = "16-bit";
        } else if (imp.getType() == ImagePlus.GRAY32) {
            type = "32-bit";
        } else {
            // Any type other than the three gray types, 8-bit color included, is labelled RGB.
            type = "RGB";
        }

        // Stacks get their own subdirectory named by the short title. 2D images share the
        // temporary root and keep a list of expected mask paths, which stays null for stacks.
        if (nSlices > 1 || nFrames > 1) {
            isHigherDimensional = true;
            root = batchInfo.tmp.resolve(imp.getShortTitle());
        } else {
            isHigherDimensional = false;
            root = batchInfo.tmp;
            files = new ArrayList<>();
        }

        if (     batchInfo.dst != null 
              && Files.exists(batchInfo.dst.resolve(title + ".tif"))
              && Files.exists(batchInfo.dst.resolve(title + "_cp_masks.tif"))) {
            exists = true;
        } else {
            exists = false;
            if (Files.notExists(root)) {
                Files.createDirectories(root);
            }
            batchInfo.tmpDirs.add(root);

            // Without a destination, copyOfOriginal and roiSet stay null.
            if (batchInfo.dst != null) {
                copyOfOriginal = batchInfo.dst.resolve(title + ".tif");
                roiSet = batchInfo.dst.resolve(title + ".zip");
                imp.setProperty("profileExtension", GUV.profileExt);
            }
        }
        
        batchInfo.infos.add(this);
    }
}
