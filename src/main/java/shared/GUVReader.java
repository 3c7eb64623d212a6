package shared;

import ch.epfl.biop.MaxInscribedCircles;

import fiji.util.Circle_Fitter;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.RoiEnlarger;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

/**
 * The RoiManager is shared and is reset by readLabels, readRoiSet and saveRoiSet, so calls to
 * these must not overlap.
 */
public final class GUVReader {

	// for circle fitting
	private static final Circle_Fitter fitter = new Circle_Fitter();

	private static final Duplicator duplicator = new Duplicator();

	private static final RoiManager rm = new RoiManager(false);

	private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private GUVReader() {
	}

	/**
	 * Deletes depth-first because a directory must be empty before it can be deleted. A symbolic
	 * link is deleted itself and is not followed.
	 */
	public static void deleteDirectory(Path path) throws IOException {
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
				for (Path entry : entries) {
					deleteDirectory(entry);
				}
			}
		}
		Files.delete(path);
	}

	public static ImagePlus duplicate(ImagePlus imp, int firstC, int lastC, int firstZ, int lastZ, int firstT, int lastT) {
		return duplicator.run(imp, firstC, lastC, firstZ, lastZ, firstT, lastT);
	}

	/**
	 * checks if the roi area is dark compared to its center (ratio below 1.2);
	 * if so, the roi area is enlarged by 3 micrometers.
	 * The roi is then fitted to a circle roi.
	 *
	 * @param imp the image
	 * @param roi bounds of roi to measure
	 * @return circle roi
	 */
	public static OvalRoi fitCircle(ImagePlus imp, Roi roi, int pixelsPerMicron, boolean show) {

		// we check roi area for completely black blobs
		{
			Rectangle r = roi.getBounds();

			float centerW = r.width;
			float centerH = r.height;

			// create a small rectangle at the center
			Roi center = new Roi(r.getCenterX() - centerW / 8, r.getCenterY() - centerH / 8, centerW / 4, centerH / 4);

			imp.setRoi(center);
			double meanCenter = center.getStatistics().mean;
			imp.setRoi(roi);
			double meanAll = roi.getStatistics().mean;

			// if area is not at least 20 % brighter than the center we enlarge roi area
			double ratio = meanAll / meanCenter;

			// For example, a roi mean of 110 against a center mean of 100 gives 1.1, so the roi is
			// enlarged.
			if (ratio < 1.2) {
				// RoiEnlarger works on the image's current roi, which is why the roi was set on
				// imp just before.
				RoiEnlarger.enlarge(imp, pixelsPerMicron * 3);
				roi = imp.getRoi();
			}
		}

		double originalX = roi.getXBase();
		double originalY = roi.getYBase();

		// The blank canvas must hold the roi's bounds. It is 512 pixels, or 1024 when either side
		// exceeds 256.
		int width = 512;
		if (Math.max(roi.getBounds().width, roi.getBounds().height) > 256)
			width = 1024;

		ImagePlus tmp = IJ.createImage("TEMP", "16-bit black", width, width, 1);

		if (show)
			tmp.show();

		// place roi in the center of blank image
		imp.setRoi(roi, true);
		imp.copy();
		tmp.paste();
		imp.deleteRoi();
		// Where the paste landed. The fitted circle's offset from this point is applied to the
		// original roi position. For example, an original position of (300,200), a paste at
		// (220,230) and a fit at (225,232) give (305,202).
		double tempX = tmp.getRoi().getXBase();
		double tempY = tmp.getRoi().getYBase();

		tmp.deleteRoi();

		// saturate small intensity peaks
		IJ.run(tmp, "Enhance Contrast...", "saturated=0.1");

		// fit circle to roi
		fitter.setImageProcessor(tmp.getProcessor());
		fitter.setAutoThreshold();

		OvalRoi oval = fitter.calculateRoi();

		if (show)
			tmp.setRoi(oval);

		double offsetX = oval.getXBase() - tempX;
		double offsetY = oval.getYBase() - tempY;

		oval.setLocation(originalX + offsetX, originalY + offsetY);

		// Clearing the changes flag keeps close from prompting to save.
		tmp.changes = false;
		tmp.close();
		return oval;
	}

	/**
	 * Only micrometer units are converted. Otherwise defaultValue is returned unscaled.
	 */
	public static double getPixelsForMicrons(Calibration cal, double microns, double defaultValue) {
		if (cal.getUnit().equals("micron") || cal.getUnit().equals("µm") || cal.getUnit().equals("um"))
			return (microns / cal.pixelWidth);
		else
			return defaultValue;
	}

	/**
	 * Area in pixels of a disk with the given diameter. For example, 12 µm at 0.5x0.5 µm pixels
	 * gives 113.1 / 0.25, or about 452.
	 */
	public static int getPixelsForDiameter(Calibration cal, double diameter, int defaultValue) {
		if (cal.getUnit().equals("micron") || cal.getUnit().equals("µm") || cal.getUnit().equals("um")) {
			double disk = Math.pow(diameter / 2, 2) * Math.PI;
			double pixelArea = cal.pixelWidth * cal.pixelHeight;
			return (int) (disk / pixelArea);
		} else
			return defaultValue;
	}

	/**
	 * Returns the roi with the larger area when more than the given fraction of the smaller roi
	 * lies inside it, otherwise null. On equal areas, a counts as the larger. For example, 350 of
	 * 400 pixels is 0.875, which exceeds 0.8.
	 */
	public static Roi isOverlapping(Roi a, Roi b, double intersecting) {

		Roi larger = a;
		Roi smaller = b;

		if (b.getStatistics().area > a.getStatistics().area) {
			larger = b;
			smaller = a;
		}

		int intersectingPixels = 0;

		// iterate over all points of roi
		Point[] points = larger.getContainedPoints();

		for (Point p : points)
			if (smaller.contains(p.x, p.y))
				intersectingPixels++;

		if (intersectingPixels == 0)
			return null;

		double intersectingFraction = (double) intersectingPixels / smaller.getContainedPoints().length;

		if (intersectingFraction > intersecting)
			return larger;
		else
			return null;
	}

	public static void measure(List<GUVSet> list, ImagePlus imp) {

		// get all set data
		for (int i = 1; i <= imp.getNChannels(); i++) {
			for (GUVSet set : list) {
				// The position must be set before each measurement because each set has its own
				// slice and frame.
				imp.setPosition(i, set.slice, set.frame);
				set.measure(imp);
			}
		}

	}

	/**
	 * @param imp   the image
	 * @param masks the mask labels
	 * @return list of {@link GUV} and control
	 */
	public static List<GUVSet> readLabels(ImagePlus imp, ImagePlus masks) {

		List<GUVSet> list = new ArrayList<>(imp.getNFrames() * imp.getNSlices());

		for (int i = 1; i <= masks.getNFrames(); i++) {
			for (int j = 1; j <= masks.getNSlices(); j++) {

				rm.reset();

				// list of roi's per set
				List<OvalRoi> circles = new ArrayList<>();

				for (int k = 1; k <= masks.getNChannels(); k++) {

					imp.setPosition(k, j, i);
					masks.setPosition(k, j, i);

					// filter roi from mask
					ImageProcessor ip = masks.getProcessor();
					// Selects every nonzero label at once. Create Selection leaves no roi when the
					// plane is empty.
					ip.setThreshold(1.0, ip.getMax(), ImageProcessor.NO_LUT_UPDATE);

					IJ.run(masks, "Create Selection", "");

					Roi roi = masks.getRoi();

					if (roi != null) {

						rm.addRoi(roi);

						masks.deleteRoi();

						//for channels after the first we check against detected circles
						threshold(imp, masks, circles, k != 1);
					}
				}

				// Slices and frames without any label produce no set.
				if (rm.getCount() == 0)
					continue;

				Roi all;

				if (rm.getCount() == 1)
					all = rm.getRoi(0);
				else {
					// Combine merges the channel selections into one roi on masks, which is then
					// read back.
					rm.setSelectedIndexes(IntStream.rangeClosed(0, rm.getCount() - 1).toArray());
					rm.runCommand(masks, "Combine");
					all = masks.getRoi();
					masks.deleteRoi();
				}

				all.setName("All-Z" + j + "T" + i);
				all.setPosition(0, j, i);

				GUVSet set = new GUVSet(i, j, imp.getNChannels(), all);
				list.add(set);

				rm.reset();

				for (int k = 0; k < circles.size(); k++) {
					set.add(new GUV(k + 1, imp, circles.get(k), j, i, all));
				}

				imp.setRoi(all);
				// The inverse of the labels is the background, and its largest inscribed circle
				// becomes the control.
				IJ.run(imp, "Make Inverse", "");

				List<Roi> inscribedList = MaxInscribedCircles.findCircles(imp, 0, true);

				if (inscribedList.size() == 1) {
					Roi inscribed = inscribedList.get(0);
					double d0 = inscribed.getBounds().width * imp.getCalibration().pixelWidth;

					//the size of the profiling roi
					double shrinkMicrons = (GUV.profileExt * 2) + 5;

					double d1 = d0 - shrinkMicrons;
					//limit the diameter of the shrunk roi to 180 micrometers
					if (d1 > 180)
						shrinkMicrons += (d1 - 180);

					if (d0 > 10) {
						//shrink roi to use for measuring
						int shrinkPixels = (int) -getPixelsForMicrons(imp.getCalibration(), shrinkMicrons, 25);

						imp.setRoi(inscribed);
						RoiEnlarger.enlarge(imp, shrinkPixels);

						OvalRoi resized = (OvalRoi) imp.getRoi();

						// The control's id follows the last GUV id.
						GUV control = new GUV(circles.size() + 1, imp, resized, j, i, all);
						control.setAsControl(true);
						set.add(control);
					}
				}
			}
		}

		return list;
	}

	public static List<GUVSet> readRoiSet(ImagePlus imp, String path) {

		// create new list
		List<GUVSet> list = new ArrayList<>(imp.getNFrames() * imp.getNSlices());

		// add sets for all frame/slice combinations
		for (int i = 1; i <= imp.getNFrames(); i++)
			for (int j = 1; j <= imp.getNSlices(); j++)
				list.add(new GUVSet(i, j, imp.getNChannels()));

		// read roi sets from file
		rm.reset();
		rm.runCommand("Open", path);

		// First pass adds circles and mask rois, so that the second pass can attach lines to
		// existing GUVs. Rois whose frame and slice match no set are ignored.
		for (int i = 0; i < rm.getCount(); i++) {
			Roi roi = rm.getRoi(i);
			GUVSet set = getGUVSet(list, roi.getTPosition(), roi.getZPosition());

			if (set == null)
				continue;

			if (roi instanceof OvalRoi)
				set.add(new GUV((OvalRoi) roi));
			else if (!(roi instanceof Line))
				set.all = roi;
		}

		for (int i = 0; i < rm.getCount(); i++) {
			Roi roi = rm.getRoi(i);
			if (roi instanceof Line) {
				Line line = (Line) roi;

				// Ids have gaps once a GUV was deleted, so the GUV is found by its id.
				int id = Integer.parseInt(line.getProperty("GUV-id"));

				GUVSet set = getGUVSet(list, line.getTPosition(), line.getZPosition());

				if (set == null)
					continue;

				for (GUV guv : set.getAll())
					if (guv.id == id)
						guv.addProfile(line);
			}
		}

		// Mean and SD are recomputed from the loaded profile intensities.
		for (GUVSet set : list)
			set.calculateAll();

		return list;
	}

	private static GUVSet getGUVSet(List<GUVSet> list, int frame, int slice) {
		for (GUVSet set : list)
			if (set.frame == frame && set.slice == slice)
				return set;
		return null;
	}

	public static boolean saveRoiSet(List<GUVSet> list, String path) {

		rm.reset();

		if (list.size() == 0)
			return false;

		for (GUVSet set : list) {
			if (set.all != null)
				rm.addRoi(set.all);

			for (GUV guv : set.getAll()) {
				rm.addRoi(guv.roi);

				for (Profile p : guv.profiles)
					rm.addRoi(p.line);
			}
		}

		// Saves each set's mask, then each GUV followed by its profile lines.
		return rm.runCommand("Save", path);
	}

	public static void write(ImagePlus imp, Path dst, List<GUVSet> list, IJLogger logger) {

		//get transmitted channel
		int transmittedChannel = -1;

		Object transmittedObj = imp.getProp("transmitted");

		if (transmittedObj != null)
			transmittedChannel = Integer.parseInt(transmittedObj.toString()) - 1;

		//check for date property in image
		String date = null;
		Object dateObj = imp.getProp("date");
		if (dateObj != null) {
			// The property must be an ISO local date-time, or parse throws.
			LocalDateTime dateTime = LocalDateTime.parse(dateObj.toString());
			date = DTF.format(dateTime);
		}

		//write all sets
		for (GUVSet set : list) {

			// Builds file names such as "title_Z3_C2.csv", where the Z and T parts appear only
			// when the stack has more than one slice or frame.
			StringBuilder sb = new StringBuilder(imp.getShortTitle());

			if (imp.getNSlices() > 1) {
				sb.append("_Z");
				sb.append(set.slice);
			}

			if (imp.getNFrames() > 1) {
				sb.append("_T");
				sb.append(set.frame);
			}

			sb.append("_C");

			//create csv file
			for (int i = 0; i < set.mean.length; i++) {

				//skip transmitted channel
				if (i == transmittedChannel)
					continue;

				String title = sb + String.valueOf(i + 1);

				if (date != null)
					title += "_" + date;

				title += ".csv";

				Path path = dst.resolve(title);

				ResultsTable table = new ResultsTable();

				if (imp.getBitDepth() == 8)
					table.setPrecision(2);
				else
					table.setPrecision(1);

				// Without a control the correction subtracts 0, so Corrected equals Raw.
				double control = 0;
				if (set.getControl() != null)
					control = set.getControl().mean[i];

				//write all guvs in the set to be saved
				for (GUV guv : set.getAll()) {

					// Unused GUVs and the control itself are left out of the table.
					if (guv.isUsed() && !guv.isControl()) {
						table.addRow();
						table.addValue("#", guv.id);
						table.addValue("Profiles", guv.getNumberOfUsedProfiles());

						double value = guv.mean[i];

						//mean intensity
						table.addValue("Raw", value);
						//mean intensity minus control mean
						table.addValue("Corrected", value - control);
						table.addValue("SD", guv.sd[i]);
					}

				}

				boolean result = table.save(String.valueOf(path));

				if (!result) {
					String msg = "Could not save\n" + path + ".";
					// With no logger the error is shown in a dialog instead.
					if (logger == null)
						JOptionPane.showMessageDialog(null, msg, "GUV Profiler", JOptionPane.ERROR_MESSAGE);
					else logger.error(msg);
				}
			}
		}
	}

	/**
	 * thresholds each label value of the mask to find roi's;
	 * all roi's are then fitted to a circle.
	 * if compare = true, newly found blobs are checked against given list of oval rois
	 *
	 * @param imp     the image
	 * @param masks   the mask with labels
	 * @param list    the list of found blobs
	 * @param compare if a new blob overlaps an existing one by more than 80 %,
	 *                the existing one is replaced by the larger of both instead of adding the new one
	 */
	private static void threshold(ImagePlus imp, ImagePlus masks, List<OvalRoi> list, boolean compare) {

		// When the image is uncalibrated, 1 pixel per micron is used.
		int pixelPerMicron = (int) Math.round(getPixelsForMicrons(imp.getCalibration(), 1, 1));

		ImageProcessor ip = masks.getProcessor();

		int[] histogram = ip.getHistogram();

		// Label 0 is the background. The histogram gives each label's pixel count.
		for (int i = 1; i <= ip.getMax(); i++) {
			int value = histogram[i];

			// only consider labels with an area larger than a disk of 12 micrometers diameter
			if (value > getPixelsForDiameter(imp.getCalibration(), 12, 2500)) {
				ip.setThreshold(i, i, ImageProcessor.NO_LUT_UPDATE);

				IJ.run(masks, "Create Selection", "");

				OvalRoi newCircle = fitCircle(imp, masks.getRoi(), pixelPerMicron, false);

				masks.deleteRoi();
				newCircle.setPosition(0, masks.getZ(), masks.getT());

				if (compare) {

					boolean isNew = true;

					ListIterator<OvalRoi> it = list.listIterator();
					while (it.hasNext()) {
						OvalRoi existing = it.next();

						// check for overlapping
						OvalRoi larger = (OvalRoi) isOverlapping(newCircle, existing, 0.8);

						if (larger != null) {
							//replace existing with larger roi
							it.set(larger);
							isNew = false;
							break;
						}
					}

					if (isNew) {
						list.add(newCircle);
					}
				} else
					list.add(newCircle);
			}
		}
	}
}
