package segmentation;

import java.nio.file.Path;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.IJLogger;

public class CellposeProcessor extends AbstractProcessor {
    
    private static final Pattern CELLPOSE_PROGRESS_PATTERN = Pattern.compile(".+FINDING");
    private static final Pattern CELLPOSE_ERROR_PATTERN = Pattern.compile(".+\\[ERROR\\]");
    
    CellposeProcessor(IJLogger logger, BatchInfo info) {
        super(logger, info);
    }

    @Override
    protected Void doInBackground() {
        setProgress(0);
        // The increment is per plane, because Cellpose prints one FINDING line per plane. For
        // example, 4 planes give 25 per line.
        setIncrement(100.0 / batchInfo.nPlanes);
        
        for (Path directory : batchInfo.tmpDirs) {
            
            if (isCancelled()) {
                break;
            }
            
            // Empty directories are skipped so the script is not run on them.
            if (directory.toFile().list().length == 0) {
                continue;
            }
            
            // The script receives the directory as its only argument.
            ProcessBuilder builder = new ProcessBuilder(
                    batchInfo.script.toString(),
                    directory.toString()
            );
            // The error stream is read with the output, so it cannot fill up and its errors are seen.
            builder.redirectErrorStream(true);
            
            Scanner scanner = null;
            try {
                Process process = builder.start();
                scanner = new Scanner(process.getInputStream());
                while (scanner.hasNextLine()) {
                    // Cancellation is checked between output lines and kills the running script.
                    if (isCancelled()) {
                        process.destroyForcibly();
                        break;
                    }
                    String line = scanner.nextLine();
                    System.out.println(line);
                    Matcher matcher = CELLPOSE_PROGRESS_PATTERN.matcher(line);
                    if (matcher.find()) {
                        incrementProgress();
                    } else {
                        matcher = CELLPOSE_ERROR_PATTERN.matcher(line);
                        if (matcher.find()) {
                            logger.error(line);
                        }
                    }
                }
                // A nonzero exit is logged, and the loop continues with the next directory.
                int returnValue = process.waitFor();
                if (returnValue != 0) {
                    logger.error("cellpose finished with errors.");
                }
            } catch (Exception e) {
                // A script that cannot be started is an error; a wait interrupted by Cancel is not.
                if (!isCancelled()) {
                    logger.error(e);
                }
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        // A cancelled run hands its cancellation on to the last stage once Cellpose is stopped.
        handOnCancellation();
        setProgress(100);
        return null;
    }
    
    @Override
    public void done() {
        // Runs after completion and starts the last stage of the chain; a cancelled run is handed
        // on by doInBackground.
        if (!isCancelled()) {
            new PostProcessor(logger, batchInfo).execute();
        }
    }
}
