/*
 * Lists the files of a directory that should be opened as images, giving one entry per image
 * rather than one per file. A first pass keeps Zeiss files and the companion files of multi-file
 * formats, recording each companion's name without its extension. A second pass keeps the
 * remaining OME-TIFF and Metamorph files unless their name starts with a recorded prefix, so that
 * a companion's data files are not opened a second time. Subdirectories and names without a dot
 * are dropped.
 */
package segmentation;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

class ImageDirectoryReader {

    /**
     * For multi-file formats, the companion extension marks the file whose name prefix is shared
     * by that format's data files.
     */
    private enum Format {
        OME_TIFF(true, ".companion.ome", ".ome.tif", "ome.btf"),
        METAMORPH(true, ".nd", ".tif", ".stk"),
        ZEISS(false, null, ".czi", ".lsm");

        private static final EnumSet<Format> set = EnumSet.allOf(Format.class);

        private final String companionExtension;
        private final String[] extensions;
        private final boolean isMultiFile;

        Format(boolean isMultiFile, String companionExtension, String... extensions) {
            this.isMultiFile = isMultiFile;
            this.companionExtension = companionExtension;
            this.extensions = extensions;
        }

        /**
         * Returns whether file name matches file format extensions
         *
         * @param name file name
         * @return whether file name matches file format extensions
         */
        private boolean isFormat(String name) {
            for (String extension : extensions) {
                if (name.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the name minus the first matching companion extension, in declaration order, or
         * an empty string when none matches; "exp1.nd" gives "exp1". The isMultiFile test comes
         * first, so the null Zeiss companion extension is never used.
         */
        private static String getCommonNameFromCompanion(String companion) {
            for (Format f : set) {
                if (f.isMultiFile && companion.endsWith(f.companionExtension)) {
                    return companion.substring(0, companion.lastIndexOf(f.companionExtension));
                }
            }
            return "";
        }
    }
    
    // "WaveName1", "T-PMT"
    private static final Pattern ND_CHANNEL_PATTERN = Pattern.compile("\"WaveName(\\d)\",\\s(.+)");

    private final ArrayList<File> results = new ArrayList<>();

    private ImageDirectoryReader(Path directory) {
        File[] files = directory.toFile().listFiles();
        if (files != null) {
            ArrayList<String> multiFilePrefixes = new ArrayList<>();
            List<File> list = new ArrayList<>(Arrays.asList(files));
            Iterator<File> it = list.iterator();
            while (it.hasNext()) {
                File file = it.next();
                String name = file.getName();
                if (file.isDirectory() || !name.contains(".")) {
                    it.remove();
                } else {
                    // Zeiss files are single-file images, so they are taken directly.
                    if (Format.ZEISS.isFormat(name)) {
                        it.remove();
                        results.add(file);
                    } else {
                        String commonPart = Format.getCommonNameFromCompanion(name);
                        if (!commonPart.isEmpty()) {
                            it.remove();
                            results.add(file);
                            multiFilePrefixes.add(commonPart);
                        }
                    }
                }
            }
            // Only files left after the first pass reach this loop; a name matching both OME-TIFF
            // and Metamorph, such as one ending in ".ome.tif", is still added once.
            for (File file : list) {
                String name = file.getName();
                boolean isMultiFileImage = false;
                for (String commonPart : multiFilePrefixes) {
                    // A name starting with a companion prefix followed by neither a letter nor a
                    // digit counts as a data file of that companion. With "exp1.nd" present,
                    // "exp1_w1.tif" is skipped and "exp10.tif" is kept.
                    if (name.startsWith(commonPart)
                            && !Character.isLetterOrDigit(name.charAt(commonPart.length()))) {
                        isMultiFileImage = true;
                        break;
                    }
                }
                if (!isMultiFileImage) {
                    if (Format.OME_TIFF.isFormat(name) || Format.METAMORPH.isFormat(name)) {
                        results.add(file);
                    }
                }
            }
        }
    }
    
    static int getTransmittedChannel(File companion) {
        return 0;
    }

    /**
     * When listFiles returns null for the directory, the result is an empty array.
     */
    static File[] read(Path directory) {
        ImageDirectoryReader reader = new ImageDirectoryReader(directory);
        return reader.results.toArray(new File[0]);
    }
}
