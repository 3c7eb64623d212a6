/*
 * Holds the state shared by the preprocessing, Cellpose and postprocessing stages of one batch,
 * and locates the Cellpose launcher script in a given directory.
 */
package segmentation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

class BatchInfo {
    
    final Path script;
    final Set<Path> tmpDirs = new HashSet<>();
    final Set<ImageInfo> infos = new HashSet<>();
    Path src;
    Path dst;
    Path tmp;
    int nFiles;
    int nPlanes;
    int transmittedChannel;
    ProgressDialog listener;
    
    BatchInfo(Path path) {
        String os = System.getProperty("os.name");

        Path scriptPath;
        // Only an exact "Linux" name picks the shell script; any other system gets the .bat file.
        if (os.equals("Linux")) {
            scriptPath = path.resolve("cellpose-GUV.sh");
        } else {
            scriptPath = path.resolve("cellpose-GUV.bat");
        }
        if (Files.exists(scriptPath)) {
            script = scriptPath;
        } else {
            script = null;
        }
    }
}
