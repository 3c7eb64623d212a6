/* Stand-in for Cellpose, the Python deep-learning segmentation package: answers its command
 * line (--dir DIR, the other options are accepted and ignored) with ImageJ's automatic threshold,
 * Fill Holes and the particle analyser's count masks, written as <name>_cp_masks.tif. */
package cellpose;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.measure.ResultsTable;
import ij.plugin.filter.Binary;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.AutoThresholder;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.ShortProcessor;

import java.io.File;
import java.util.Arrays;

public final class Cellpose {

	private Cellpose() {
	}

	public static void main(String[] args) {
		int dir = Arrays.asList(args).indexOf("--dir");
		if (dir < 0 || dir + 1 >= args.length || !new File(args[dir + 1]).isDirectory()) {
			System.out.println("cellpose [ERROR] --dir must name a directory");
			System.exit(1);
		}
		Prefs.blackBackground = true;
		File[] files = new File(args[dir + 1]).listFiles(
				f -> f.isFile() && f.getName().endsWith(".tif") && !f.getName().endsWith("_cp_masks.tif"));
		Arrays.sort(files);
		int status = 0;
		for (File file : files) {
			System.out.println("cellpose [INFO] FINDING masks for " + file.getName());
			String name = file.getName().substring(0, file.getName().length() - 4);
			String path = new File(file.getParentFile(), name + "_cp_masks.tif").getPath();
			try {
				if (!IJ.saveAsTiff(labels(IJ.openImage(file.getPath())), path)) {
					throw new IllegalStateException("cannot write " + path);
				}
			} catch (RuntimeException e) {
				System.out.println("cellpose [ERROR] " + file.getName() + ": " + e);
				status = 1;
			}
		}
		System.exit(status);
	}

	/** 16-bit labels: 0 background, 1..n one object each; none on a flat image. */
	private static ImagePlus labels(ImagePlus imp) {
		ImageProcessor ip = imp.getProcessor();
		ImageStatistics stats = ip.getStats();
		if (stats.max == stats.min) {
			return new ImagePlus("labels", new ShortProcessor(ip.getWidth(), ip.getHeight()));
		}
		ip.setAutoThreshold(AutoThresholder.Method.Default, true, ImageProcessor.NO_LUT_UPDATE);
		ImagePlus mask = new ImagePlus("mask", ip.createMask());
		Binary fill = new Binary();
		fill.setup("fill", mask);
		fill.run(mask.getProcessor());
		mask.getProcessor().setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
		ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.SHOW_ROI_MASKS, 0,
				new ResultsTable(), 0, Double.POSITIVE_INFINITY);
		analyzer.setHideOutputImage(true);
		analyzer.analyze(mask);
		return analyzer.getOutputImage();
	}
}
