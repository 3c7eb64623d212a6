package segmentation;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.FolderOpener;
import ij.plugin.HyperStackConverter;
import ij.plugin.ImagesToStack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import shared.GUVReader;
import shared.GUVSet;
import shared.IJLogger;

public class PostProcessor extends AbstractProcessor {

    /** Set once doInBackground begins: a cancellation after that is handed on by it. */
    private volatile boolean started;

    PostProcessor(IJLogger logger, BatchInfo info) {
        super(logger, info);
    }

    @Override
    protected Void doInBackground() throws Exception {

        started = true;
        setProgress(0);
        // The increment is per file, so images that already exist still advance the bar.
        setIncrement(100.0 / batchInfo.nFiles);

        for (ImageInfo info : batchInfo.infos) {

            if (isCancelled()) {
                break;
            }

            if (info.exists) {
                incrementProgress();
                continue;
            }

            ImagePlus masks;

            // Higher dimensional (more than one Z or more than one T)
            if (info.isHigherDimensional) {
                // Open directory containing Cellpose files and convert it to
                // a 5D image

                ImagePlus tmp = FolderOpener.open(info.root.toString() + File.separator, " filter=_cp_masks.tif");
                masks = HyperStackConverter.toHyperStack(tmp,
                        info.nChannels,
                        info.nSlices,
                        info.nFrames,
                        "xytzc",
                        "Color");
                tmp.changes = false;
                tmp.close();
            } // 2D image with more than one channel
            else if (info.nChannels > 1) {
                // Open each Cellpose file in info.files
                ImagePlus[] imps = new ImagePlus[info.files.size()];
                // files holds one mask per channel in channel order, as appended by
                // saveSingleSlice.
                for (int i = 0; i < info.files.size(); i++) {
                    imps[i] = IJ.openImage(info.files.get(i).toString());
                }
                ImagePlus tmp = ImagesToStack.run(imps);

                masks = HyperStackConverter.toHyperStack(tmp,
                        info.nChannels,
                        info.nSlices,
                        info.nFrames,
                        "xytzc",
                        "Color");
                tmp.changes = false;
                tmp.close();
            } // Single-channel 2D image
            else {
                masks = IJ.openImage(info.files.get(0).toString());
                masks.setTitle(info.title + "_cp_masks.tif");
            }

            // Without a destination there is no copy: the current image itself is segmented.
            ImagePlus original = info.copyOfOriginal == null
                    ? IJ.getImage() : IJ.openImage(info.copyOfOriginal.toString());
            // The masks were computed at the rescaled size. Resizing back without interpolation
            // keeps the label values unblended.
            ImagePlus resizedMasks = masks.resize(info.originalWidth, info.originalHeight, "none");
            masks.changes = false;
            masks.close();
            // The calibration of the original is applied so measurements are in its units.
            resizedMasks.setCalibration(original.getCalibration());

            List<GUVSet> list = GUVReader.readLabels(original, resizedMasks);
            GUVReader.measure(list, original);

            // With a destination, the ROI set, masks and measurements are saved and the images
            // closed. Without one, the masks are shown.
            if (batchInfo.dst != null) {
                Path roiSetPath = batchInfo.dst.resolve(info.title + ".zip");
                GUVReader.saveRoiSet(list, roiSetPath.toString());
                Path maskPath = batchInfo.dst.resolve(info.title + "_cp_masks.tif");
                if (!IJ.saveAsTiff(resizedMasks, maskPath.toString())) {
                    logger.error("Error while saving " + maskPath);
                }
                GUVReader.write(original, batchInfo.dst, list, logger);
                resizedMasks.changes = false;
                resizedMasks.close();
                original.changes = false;
                original.close();
            } else {
                resizedMasks.setTitle(info.title + "_cp_masks.tif");
                resizedMasks.show();
            }

            incrementProgress();
        }

        // Deletes the temporary directory after the last image.
        GUVReader.deleteDirectory(batchInfo.tmp);
        // A run cancelled during an image hands its cancellation on once the image is written, so
        // that the cancelled status comes last.
        handOnCancellation();
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // Cancelled while doInBackground runs, which then hands the cancellation on.
        if (isCancelled() && started) {
            return;
        }
        // Deletes tmp here as well, for runs that stopped before the deletion at the end of
        // doInBackground.
        if (Files.exists(batchInfo.tmp)) {
            try {
                GUVReader.deleteDirectory(batchInfo.tmp);
            } catch (IOException e) {
                logger.error("Could not delete temporary directory " + batchInfo.tmp);
            }
        }
        String msg;
        if (isCancelled()) {
            msg = "Batch segmentation cancelled";
        } else {
            msg = "Batch segmentation done";
        }
        IJ.showStatus(msg);
    }
}
