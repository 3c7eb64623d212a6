package segmentation;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.plugins.BF;
import loci.plugins.in.ImporterOptions;

import ome.xml.model.primitives.Timestamp;

import shared.GUVReader;
import shared.IJLogger;

/**
 * First stage: splits each image into single planes in the temporary directory, then hands over to
 * Cellpose.
 */
class PreProcessor extends AbstractProcessor {

    private static final String FORMAT_CZI = "Zeiss CZI";
    private static final String FORMAT_LSM = "Zeiss Laser-Scanning Microscopy";
    private static final String FORMAT_METAMORPH = "Metamorph STK";
    private static final String FORMAT_OME_TIFF = "OME-TIFF";
    /**
     * Captures the text between "_<digits>:" and "_sg:<digits>", after the file name has been
     * removed from the series name.
     */
    private static final Pattern OME_TIFF_STAGE_POSITION = Pattern.compile("_\\d+:(.+)_sg:\\d+");
    private static final Pattern METAMORPH_STAGE_POSITION = Pattern.compile("Stage\\d+\\s\"(.+)\"");
    /**
     * For example, "row:B,column:3,site:2" gives "_B3_P2", and without a site it gives "_B3".
     */
    private static final Pattern WELL_POSITION = Pattern.compile("row:([A-Z]+),column:(\\d+)(?:,site:(\\d+))?");

    private final ImageReader reader;
    private final IMetadata metaData;

    PreProcessor(IJLogger logger, BatchInfo info) {
        super(logger, info);
        reader = new ImageReader();
        metaData = MetadataTools.createOMEXMLMetadata();
        reader.setMetadataStore(metaData);
    }

    @Override
    protected Void doInBackground() throws Exception {

        setProgress(0);

        // Without a source directory, the current image is processed as the only file.
        if (batchInfo.src == null) {
            ImagePlus imp = IJ.getImage();
            batchInfo.nFiles = 1;
            copy(imp);

        } else {
            File[] files = ImageDirectoryReader.read(batchInfo.src);
            batchInfo.nFiles = files.length;
            setIncrement(100.0 / batchInfo.nFiles);

            // Open each file one by one

            for (File file : files) {
                if (isCancelled()) {
                    break;
                }

                try {
                    reader.setId(file.getPath());
                    String format = reader.getFormat();

                    boolean isZeiss = format.equals(FORMAT_CZI)
                            || format.equals(FORMAT_LSM);

                    // The channel number is 1-based and 0 means none. When several channels match,
                    // the last one wins. "T PMT" counts only for Zeiss formats, while "BF" and
                    // "DIC" count for every format. Only channels of the first image are checked.
                    int transmittedChannel = 0;
                    for (int i = 0; i < metaData.getChannelCount(0); i++) {
                        String channelName = metaData.getChannelName(0, i);
                        if (channelName != null) {
                            if ((isZeiss && channelName.contains("T PMT"))
                                    || channelName.contains("BF")
                                    || channelName.contains("DIC")) {
                                transmittedChannel = i + 1;
                            }
                        }
                    }

                    String date = "";
                    Timestamp timestamp = metaData.getImageAcquisitionDate(0);
                    if (timestamp != null) {
                        date = timestamp.toString();
                    }

                    String shortName = getNameWithoutExtension(file.getName());
                    int nSeries = reader.getSeriesCount();
                    // Get series titles before closing the reader
                    String[] titles = new String[nSeries];
                    if (nSeries == 1) {
                        titles[0] = shortName;
                    } else {
                        for (int i = 0; i < nSeries; i++) {
                            reader.setSeries(i);
                            titles[i] = shortName
                                    + getSeriesName(metaData.getImageName(i), shortName, format);
                        }
                    }
                    reader.close();

                    ImporterOptions options = new ImporterOptions();
                    options.setOpenAllSeries(false);
                    options.setId(file.getPath());
                    // All series are switched off, then each is switched on alone, so every call
                    // returns that single series.
                    for (int i = 0; i < nSeries; i++) {
                        options.setSeriesOn(i, false);
                    }

                    for (int i = 0; i < nSeries; i++) {
                        options.setSeriesOn(i, true);
                        ImagePlus[] imps = BF.openImagePlus(options);
                        // Only the first image is used. An empty result makes imps[0] throw, which
                        // the catch below logs.
                        if (imps.length != 1) {
                            logger.error("Problem while opening " + file.getName()
                                    + ". Expected a single image, received " + imps.length);
                        }
                        options.setSeriesOn(i, false);
                        ImagePlus imp = imps[0];

                        if (transmittedChannel > 0) {
                            imp.setProp("transmitted", transmittedChannel);
                        }

                        // For CZI without an acquisition date, the date is taken from the image
                        // property, if any. It is then kept for the following series.
                        if (date.isEmpty() && format.equals(FORMAT_CZI)) {
                            date = Objects.toString(imp.getProp("Information|Document|CreationDate"), "");
                        }

                        if (!date.isEmpty()) {
                            imp.setProp("date", date);
                        }

                        imp.setTitle(titles[i]);

                        copy(imp);
                        imp.close();
                    }
                } catch (Exception e) {
                    // Errors are logged per file, and the file is closed. Progress still advances,
                    // and the loop moves on to the next file.
                    logger.error(e);
                    reader.close();
                }
                incrementProgress();
            }
        }
        // A cancelled run skips Cellpose and hands its cancellation on once no plane is being
        // written any more, so that the last stage cleans up.
        handOnCancellation();
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // A cancelled run goes on until doInBackground sees it, which then hands it on.
        if (!isCancelled()) {
            new CellposeProcessor(logger, batchInfo).execute();
        }
    }
    
    /**
     * Returns image file name without extension
     * <p>
     * Handles the double extensions of OME-TIFF files
     *
     * @param name image file name
     * @return image file name without extension
     */
    static private String getNameWithoutExtension(String name) {
        // 14 is the length of ".companion.ome" and 8 the length of ".ome.tif" or ".ome.btf", e.g.
        // "a.ome.tif" gives "a". Any other name must contain a dot.
        name = name.trim();
        if (name.endsWith(".companion.ome")) {
            return name.substring(0, name.length() - 14);
        } else if (name.endsWith(".ome.tif") || name.endsWith(".ome.btf")) {
            return name.substring(0, name.length() - 8);
        }
        return name.substring(0, name.lastIndexOf("."));
    }

    /**
     * Returns the series name for a Bio-Formats multi-stack file
     *
     * @param seriesName series name from Bio-Formats metadata
     * @param fileNameWithoutExtension image file name without extension
     * @param format Bio-Formats format name
     *
     * @return the series name for a Bio-Formats multi-stack file
     */
    static private String getSeriesName(
            String seriesName,
            String fileNameWithoutExtension,
            String format) {
        // The returned label is appended to the file name. For CZI, "exp.czi #2" gives "_P2", and
        // for LSM, "exp #2" gives "_P2".
        switch (format) {
            case FORMAT_CZI:
                String positionName;
                // If there are multiple Image elements, the position
                // name is in the form "xxxxx.czi #1"
                if (seriesName.contains(".czi #")) {
                    positionName = fileNameWithoutExtension + ".czi #";
                } else {
                    positionName = fileNameWithoutExtension + " #";
                }
                return seriesName.replace(positionName, "_P");
            case FORMAT_LSM:
                positionName = fileNameWithoutExtension + " #";
                return seriesName.replace(positionName, "_P");

            // Metamorph position names are in the form
            // "Stage1 "A1" Region 01"
            case FORMAT_METAMORPH:
            case FORMAT_OME_TIFF:
                Matcher m1;
                if (format.equals(FORMAT_METAMORPH)) {
                    m1 = METAMORPH_STAGE_POSITION.matcher(seriesName);
                } else {
                    // The file name is removed first, so only the stage label remains to match.
                    seriesName = seriesName.replace(fileNameWithoutExtension, "");
                    m1 = OME_TIFF_STAGE_POSITION.matcher(seriesName);
                }
                if (m1.find()) {
                    String completeLabel = m1.group(1);
                    Matcher m2 = WELL_POSITION.matcher(completeLabel);
                    if (m2.find()) {
                        String row = m2.group(1);
                        String column = m2.group(2);
                        String site = m2.group(3);
                        String shortLabel = "_" + row + column;
                        if (site != null) {
                            shortLabel += "_P" + site;
                        }
                        return shortLabel;
                    } else {
                        // A label that is not a well position, e.g. "A1" from "Stage1 \"A1\"
                        // Region 01", gives "_A1".
                        return "_" + completeLabel;
                    }
                } else {
                    // Without a stage label, the series name is used unchanged.
                    return seriesName;
                }

            default:
                return seriesName;
        }
    }
    
    /**
     * Splits the image into single planes saved in the temporary directory.
     * <p>
     * The transmitted light channel is replaced by a black image. If it was
     * explicitly set by the user in the plugin user interface (positive
     * value), uses that value. If the value is 0, uses the autodetected
     * channel, if any.
     *
     * @param imp the image to split
     * @throws IOException if the temporary directory cannot be created
     */
    private void copy(ImagePlus imp) throws IOException {

        batchInfo.nPlanes += imp.getStackSize();

        ImageInfo imageInfo = new ImageInfo(batchInfo, imp);
        if (imageInfo.exists) {
            return;
        }

        if (!imageInfo.isMicrons) {
            logger.warning(String.format("Image %s is not scaled "
                    + "in microns. Will be skipped", imageInfo.title));
            batchInfo.infos.remove(imageInfo);
            return;
        }

        ImagePlus black = 
                IJ.createImage("T-PMT", 
                               imageInfo.type + " black",
                               imageInfo.rescaledWidth, 
                               imageInfo.rescaledHeight, 1);

        // 0 uses the autodetected channel, a positive value forces that channel, and a negative
        // value blacks out no channel and drops the autodetected one, so the copy carries none.
        int transmittedChannel = batchInfo.transmittedChannel;
        if (transmittedChannel < 0) {
            imp.setProp("transmitted", null);
        }
        int autodetected = -1;
        String str = imp.getProp("transmitted");
        if (str != null) {
            try {
                autodetected = Integer.parseInt(str);
            } catch (NumberFormatException e) {}
        }
        
        for (int c = 1; c <= imp.getNChannels(); c++) {

            boolean isTransmitted = false;
            if (transmittedChannel == 0) {
                if (c == autodetected) {
                    isTransmitted = true;
                }
            } else if (transmittedChannel > 0) {
                if (c == transmittedChannel) {
                    isTransmitted = true;
                    // Recorded on the image, so the copy saved below carries the channel used.
                    imp.setProp("transmitted", c);
                }
            }
            
            for (int z = 1; z <= imp.getNSlices(); z++) {
                for (int t = 1; t <= imp.getNFrames(); t++) {
                    
                    // A suffix is added only for dimensions above 1. For example, 2 channels, 1 Z
                    // and 3 T give "img_C2_T3" for channel 2, frame 3. PostProcessor relies on
                    // this naming and on this loop order.
                    String title = imp.getShortTitle();
                    if (imp.getNChannels() > 1) {
                        title += "_C" + c;
                    }
                    if (imp.getNSlices() > 1) {
                        title += "_Z" + z;
                    }
                    if (imp.getNFrames() > 1) {
                        title += "_T" + t;
                    }

                    if (isTransmitted) {
                        saveSingleSlice(black, imageInfo, title, false);
                    } else {
                        ImagePlus imp2 = GUVReader.duplicate(imp, c, c, z, z, t, t);
                        saveSingleSlice(imp2, imageInfo, title, true);
                        imp2.changes = false;
                        imp2.close();
                    }
                }
            }
        }
        
        black.close();

        if (batchInfo.dst != null) {
            // Saved after the loop, so the copy includes the "transmitted" property set above.
            IJ.saveAsTiff(imp, imageInfo.copyOfOriginal.toString());
        }
    }
    
    /**
     * Saves an image corresponding to a single slice
     * <p>
     * If requested, the slice is resized to the rescaled size, converted to
     * 16-bit and contrast-enhanced before saving. For 2D images, the path of
     * the expected Cellpose mask is recorded.
     *
     * @param imp the {@link ImagePlus} that will be saved
     * @param info information about the original image
     * @param title image title without extension 
     * @param resize whether the image should be resized
     */
    private void saveSingleSlice(ImagePlus imp, ImageInfo info, String title,
            boolean resize) {

        Path path = info.root.resolve(title + ".tif");

        if (resize) {
            // Resizing gives one pixel per calibrated unit. It is then converted to 16-bit with 1%
            // saturation before saving.
            ImagePlus imp2 = imp.resize(info.rescaledWidth, info.rescaledHeight, "none");
            IJ.run(imp2, "16-bit", "");
            IJ.run(imp2, "Enhance Contrast...", "saturated=1");
            IJ.saveAsTiff(imp2, path.toString());
            imp2.changes = false;
            imp2.close();
        } else {
            IJ.saveAsTiff(imp, path.toString());
        }

        // For 2D images, the expected mask path is appended in save order, which PostProcessor
        // uses to rebuild the channels.
        if (!info.isHigherDimensional) {
            info.files.add(info.root.resolve(title + "_cp_masks.tif"));
        }
    }
}
