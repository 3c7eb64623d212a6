/*
 * Entry point of the ImageJ plugin that prepares a BatchInfo and starts segmentation. When macro
 * options are present it reads the source and destination from them, logs silently and starts the
 * PreProcessor at once. Otherwise it either asks for source and destination folders, remembered in
 * ImageJ preferences, or uses a system temporary directory when an image is already open. It then
 * shows a ProgressDialog, and the PreProcessor waits for that dialog's Start button. In both modes
 * a missing cellpose script ends the run before any work starts.
 */
package segmentation;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.plugin.PlugIn;
import ij.plugin.frame.Recorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import profiler.Profiler;

import shared.GUV;
import shared.IJFileChooser;
import shared.IJLogger;
import shared.MacroOptions;

/**
 * Main plugin class that checks for existing image selection (or source and
 * destination folders) either via recorded options, or interactively
 *
 */
public class Segmenter implements PlugIn {

    private static final String TITLE = "Batch Segmentation";
    /**
     * Preference keys that remember the last chosen source and destination folders.
     */
    private static final String PREF_SRC = "guv.profiler.source";
    private static final String PREF_DST = "guv.profiler.destination";

    @Override
    public void run(String arg) {
        IJLogger logger = new IJLogger(TITLE);
        // BatchInfo looks for the cellpose script in ImageJ's scripts folder; info.script stays
        // null when it is not found.
        Path path = Paths.get(IJ.getDirectory("ImageJ"), "scripts");
        BatchInfo info = new BatchInfo(path);
        MacroOptions<Arguments> options = null;

        // LOGGING=system sends log output to the system logger
        String logging = System.getenv("LOGGING");
        if (logging != null && logging.equals("system")) {
            logger.setSystemLogging();
        }

        Profiler.checkPlugins(); // check all required plugins
        GUV.readPreferences();

        // Non-empty macro options select the non-interactive mode; without them the plugin runs
        // interactively.
        String args = Macro.getOptions();
        if (args != null && !args.isEmpty()) {
            // An explicit LOGGING setting keeps the logger mode chosen above.
            if (logging == null) {
                logger.setSilentLogging();
            }

            if (info.script == null) {
                logger.error("cellpose script missing. It should be in \n " + path);
                return;
            }

            options = new MacroOptions<>(Arguments.class, args, logger);

            // The tmp directory under the destination is only resolved here, not created.
            info.src = Paths.get(options.getString(Arguments.SOURCE));
            info.dst = Paths.get(options.getString(Arguments.DESTINATION));
            info.tmp = info.dst.resolve("tmp");
            // Both folders must already exist; neither is created in macro mode.
            if (Files.notExists(info.src) || Files.notExists(info.dst)) {
                logger.error("Source or destination does not exist.");
                return;
            }
        } else {
            if (logging == null) {
                logger.setInteractiveLogging();
            }

            if (info.script == null) {
                logger.error("cellpose script missing. It should be in \n" + path);
                return;
            }

            // With an image already open, no folders are asked for and only a temporary directory
            // is set up.
            ImagePlus imp = WindowManager.getCurrentImage();
            if (imp == null) {
                // Defaults to the last used source, or to the ImageJ directory on the first run.
                String initial = Prefs.get(PREF_SRC, IJ.getDirectory("imagej"));
                info.src = IJFileChooser.getDirectory("Select source...", new File(initial));
                if (info.src == null) {
                    return;
                }
                if (!Files.isReadable(info.src)) {
                    logger.error("Cannot read from source directory " + info.src + ".");
                    return;
                }

                Prefs.set(PREF_SRC, info.src.toString());

                // On the first run the destination chooser opens at the parent of the source
                // folder.
                initial = Prefs.get(PREF_DST, info.src.getParent().toString());
                info.dst = IJFileChooser.getDirectory("Select destination...", new File(initial));
                if (info.dst == null) {
                    return;
                }
                if (!Files.isWritable(info.dst)) {
                    logger.error("Cannot write in destination directory " + info.dst + ".");
                    return;
                }
                Prefs.set(PREF_DST, info.dst.toString());

                info.tmp = info.dst.resolve("tmp");
                if (Files.notExists(info.tmp)) {
                    try {
                        Files.createDirectories(info.tmp);
                    } catch (IOException e) {
                        logger.error("Cannot create temporary directory in " + info.tmp);
                        return;
                    }
                }
            } else {
                try {
                    // put tmp directory in system default
                    info.tmp = Files.createTempDirectory("cellpose");
                } catch (IOException e) {
                    logger.error("Cannot create temporary directory: " + e.getMessage());
                    return;
                }
            }

            // Only the interactive path creates the dialog, so a non-null listener means
            // processing waits for Start.
            info.listener = new ProgressDialog(info, TITLE);
        }

        // options is set only in macro mode, so only macro-driven runs are written to the
        // recorder.
        if (Recorder.record && options != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("run(\"");
            sb.append(TITLE);
            sb.append("\", \"");
            sb.append(options.toCommandLine());
            sb.append("\");");
            sb.append(System.lineSeparator());
            Recorder.recordString(sb.toString());
        }

        PreProcessor preProcessor = new PreProcessor(logger, info);
        // In macro mode processing starts at once; otherwise the dialog holds the PreProcessor
        // until Start is clicked.
        if (info.listener == null) {
            preProcessor.execute();
        } else {
            info.listener.setPreprocessor(preProcessor);
        }
    }
}
