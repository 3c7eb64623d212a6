/*
 * Represents one circular region and the radial line profiles used to measure it, with one mean
 * and SD per channel. It is built in one of two ways: from a saved OvalRoi whose properties
 * already hold its id, flags, radius and statistics, or from an image, which lays out nProfiles
 * lines from the centroid. measure or measureAll fills each profile's intensities, and calculate
 * turns the used profiles into the mean and SD. Every setter and calculate writes its value back
 * into roi properties, so a saved roi set can rebuild the same GUV. The static profile settings
 * are shared by all instances and only affect GUVs constructed after they change.
 */
package shared;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The GUV class.
 * It implements Comparable as objects are sorted
 * first by their radius, then by their X and Y position.
 *
 */
public final class GUV implements Comparable<GUV> {

	public static final String PREF_NPROFILES = "guv.profiler.nProfiles";
	public static final String PREF_PROFILE_EXT = "guv.profiler.profileExt";

	public static final int NPROFILES = 10;
	public static final int PROFILE_EXT = 5;

	public static int profileExt;
	public static int nProfiles;

	static {
		profileExt = PROFILE_EXT;
		nProfiles = NPROFILES;
	}

	/**
	 * The list of profiles.
	 */
	public final ArrayList<Profile> profiles;
	/**
	 * The circle area.
	 */
	public final OvalRoi roi;
	/**
	 * The center of this GUV.
	 */
	final Point2D.Double center;
	/**
	 * The radius of this GUV's roi.
	 */
	final double radius;
	final int nChannels;
	/**
	 * The id of this GUV. One-based.
	 */
	public int id;
	public double[] mean;
	public double[] sd;
	private boolean use;
	private boolean isControl;

	/**
	 * The roi must carry id, channels, radius and mean-chN/SD-chN for every channel, or parsing
	 * throws; a missing use or control property parses as false. Profiles start empty and are
	 * attached afterwards through addProfile, as readRoiSet does.
	 */
	public GUV(final OvalRoi roi) {

		this.roi = roi;

		id = Integer.parseInt(roi.getProperty("id"));

		use = Boolean.parseBoolean(roi.getProperty("use"));
		isControl = Boolean.parseBoolean(roi.getProperty("control"));

		if (isControl)
			roi.setStrokeColor(Color.MAGENTA);
		else
			roi.setStrokeColor(Color.CYAN);

		nChannels = Integer.parseInt(roi.getProperty("channels"));

		mean = new double[nChannels];
		sd = new double[nChannels];

		ImageStatistics stats = roi.getStatistics();
		center = new Point2D.Double(stats.xCentroid, stats.yCentroid);

		radius = Double.parseDouble(roi.getProperty("radius"));

		profiles = new ArrayList<>();

		for (int i = 0; i < nChannels; i++) {
			mean[i] = Double.parseDouble(roi.getProperty("mean-ch" + i));
			sd[i] = Double.parseDouble(roi.getProperty("SD-ch" + i));
		}
	}

	public GUV(int id, ImagePlus imp, OvalRoi roi, int slice, int frame, Roi all) {

		this.id = id;
		this.roi = roi;

		roi.setPosition(0, slice, frame);

		setUsed(true);
		isControl = false;
		nChannels = imp.getNChannels();

		mean = new double[nChannels];
		sd = new double[nChannels];

		roi.setName("G" + id);
		roi.setStrokeColor(Color.CYAN);

		roi.setProperty("control", "false");
		roi.setProperty("id", String.valueOf(id));

		roi.setProperty("channels", String.valueOf(nChannels));

		ImageStatistics stats = roi.getStatistics();
		center = new Point2D.Double(stats.xCentroid, stats.yCentroid);

		Rectangle2D rect = roi.getBounds().getBounds2D();
		// profileExt is in calibrated units, so dividing by pixelWidth converts it to whole
		// pixels, truncated: 5 with pixelWidth 0.5 gives 10.
		int profileExtPixels = (int) (profileExt / imp.getCalibration().pixelWidth);

		// Lines reach past the circle edge: bounds 40 by 44 with a 10 pixel extension gives
		// 44/2... min(40,44)/2 + 10 = 30.
		radius = Math.min(rect.getWidth(), rect.getHeight()) / 2 + profileExtPixels;
		roi.setProperty("radius", String.valueOf(radius));

		profiles = new ArrayList<>(nProfiles);

		// Angles are evenly spaced, 36 degrees apart for 10 profiles.
		double theta = (2 * Math.PI) / nProfiles;

		for (int i = 0; i < nProfiles; i++) {
			double angle = i * theta;
			double x1 = center.x + (radius * Math.cos(angle));
			double y1 = center.y + (radius * Math.sin(angle));
			// Profiles whose endpoint falls outside the image are dropped, so the list can hold
			// fewer than nProfiles and profile ids can have gaps.
			if (x1 < 0 || x1 > imp.getWidth() || y1 < 0 || y1 > imp.getHeight())
				continue;
			int profileID = i + 1;
			Line line = new Line(center.x, center.y, x1, y1);
			line.setPosition(0, slice, frame);
			line.setName("G" + id + "-L" + profileID);
			line.setProperty("GUV-id", String.valueOf(id));
			line.setProperty("profile-id", String.valueOf(profileID));

			Profile p = new Profile(profileID, line, nChannels);

			//disable profiles ending inside the masked area
			if (all != null && all.containsPoint(x1, y1))
				p.setUsed(false);
			else
				p.setUsed(true);

			profiles.add(p);
		}

	}

	/**
	 * Prefs.get returns a double, so stored values are truncated to int; call this before
	 * constructing GUVs for the settings to apply.
	 */
	public static void readPreferences() {
		nProfiles = (int) Prefs.get(PREF_NPROFILES, NPROFILES);
		profileExt = (int) Prefs.get(PREF_PROFILE_EXT, PROFILE_EXT);
	}

	public static void savePreferences() {
		Prefs.set(PREF_NPROFILES, nProfiles);
		Prefs.set(PREF_PROFILE_EXT, profileExt);
		Prefs.savePreferences();
	}

	/**
	 * The line needs profile-id, use, intensity-chN and radius-chN for every channel, matching
	 * what the rest of the code saves.
	 */
	public void addProfile(Line line) {
		int profileID = Integer.parseInt(line.getProperty("profile-id"));
		Profile p = new Profile(profileID, line, nChannels);
		p.setUsed(Boolean.parseBoolean(line.getProperty("use")));
		profiles.add(p);

		for (int i = 0; i < nChannels; i++) {
			p.intensity[i] = Double.parseDouble(line.getProperty("intensity-ch" + i));
			p.radius[i] = Double.parseDouble(line.getProperty("radius-ch" + i));
		}

	}

	public int getNumberOfUsedProfiles() {
		int n = 0;
		for (Profile p : profiles)
			if (p.isUsed())
				n++;
		return n;
	}

	public boolean isControl() {
		return isControl;
	}

	public boolean isUsed() {
		return use;
	}

	/**
	 * Only the image's current channel is measured; getC is one-based, so calculate receives the
	 * zero-based index.
	 */
	public void measure(ImagePlus imp) {
		for (Profile p : profiles)
			p.measure(imp);
		calculate(imp.getC() - 1);
	}

	public void measureAll(ImagePlus imp) {
		//measure all channels
		int currentChannel = imp.getC();
		// The loop leaves the image on its last channel, so the caller's channel is restored
		// afterwards.
		for (int i = 1; i <= imp.getNChannels(); i++) {
			imp.setC(i);
			measure(imp);
		}
		imp.setC(currentChannel);
	}

	public void setAsControl(boolean isControl) {
		this.isControl = isControl;
		roi.setProperty("control", Boolean.toString(isControl));
		if (isControl)
			roi.setStrokeColor(Color.MAGENTA);
		else
			roi.setStrokeColor(Color.CYAN);
	}

	public void setUsed(boolean use) {
		this.use = use;
		roi.setProperty("use", String.valueOf(use));
	}

	/**
	 * Orders by radius, then by x, then by y, all through Double.compare.
	 */
	@Override
	public int compareTo(GUV other) {

		if (radius == other.radius) {

			if (center.x == other.center.x)
				return compare(center.y, other.center.y);
			else
				return compare(center.x, other.center.x);
		}

		return compare(radius, other.radius);
	}

	/**
	 * Two GUVs are equal when their rois are equal or when both center and radius match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}

		GUV other = (GUV) obj;

		if (roi.equals(other.roi))
			return true;

		//equals center and radius
		return Objects.equals(center, other.center) &&
				Objects.equals(radius, other.radius);
	}

	@Override
	public int hashCode() {
		return Objects.hash(center, radius);
	}

	/**
	 * Averages the chosen channel over used profiles only. With no used profile, the whole GUV is
	 * marked unused, so write leaves it out. With one, SD is 0. Otherwise SD uses the n-1
	 * denominator: intensities 2, 4 and 6 give mean 4, sum of squares 8, variance 4 and SD 2.
	 */
	public void calculate(int channel) {

		double sum = 0;

		int n = 0;

		// calculate mean
		for (Profile p : profiles) {
			if (p.isUsed()) {
				sum += p.intensity[channel];
				n++;
			}
		}

		if (n == 0) {
			setUsed(false);
			mean[channel] = 0;
			sd[channel] = 0;
		} else if (n == 1) {
			mean[channel] = sum / n;
			sd[channel] = 0;
		} else {
			mean[channel] = sum / n;

			// calculate standard deviation
			double sumOfSquares = 0;
			for (Profile p : profiles)
				if (p.isUsed())
					sumOfSquares += Math.pow((p.intensity[channel] - mean[channel]), 2);

			double variance = sumOfSquares / (n - 1);

			sd[channel] = Math.sqrt(variance);
		}
		// Storing the results as roi properties lets the roi-based constructor read them back
		// after a save and reload.
		roi.setProperty("mean-ch" + channel, String.valueOf(mean[channel]));
		roi.setProperty("SD-ch" + channel, String.valueOf(sd[channel]));
	}

	public void calculateAll() {
		for (int i = 0; i < nChannels; i++) {
			calculate(i);
		}

	}

	private static int compare(double d1, double d2) {
		return Double.compare(d1, d2);
	}
}
