package shared;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test images: vesicles as bright rings on a dark background, 0.5 µm pixels, and their labels.
 */
public final class Rings {

	/** Centre x, centre y and radius in pixels of three rings, 30, 20 and 25 µm wide. */
	public static final double[][] RINGS = { { 60, 60, 30 }, { 170, 70, 20 }, { 80, 170, 25 } };

	private Rings() {
	}

	public static void startImageJ() {
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
	}

	/**
	 * A 16-bit plane of 256 x 256 pixels: background 100, rings 4 pixels wide of the given value,
	 * 50 more on their right and 50 less on their left.
	 */
	public static ImageProcessor plane(double[][] rings, double value) {
		ShortProcessor ip = new ShortProcessor(256, 256);
		ip.add(100);
		for (double[] r : rings)
			for (int y = 0; y < 256; y++)
				for (int x = 0; x < 256; x++)
					if (Math.abs(Math.hypot(x + 0.5 - r[0], y + 0.5 - r[1]) - r[2]) < 2)
						ip.putPixelValue(x, y, value + 50 * (x + 0.5 - r[0]) / r[2]);
		return ip;
	}

	/** Filled label disks 1..n over the rings, as Cellpose gives them. */
	public static ImageProcessor labels(double[][] rings) {
		ShortProcessor ip = new ShortProcessor(256, 256);
		for (int i = 0; i < rings.length; i++)
			for (int y = 0; y < 256; y++)
				for (int x = 0; x < 256; x++)
					if (Math.hypot(x + 0.5 - rings[i][0], y + 0.5 - rings[i][1]) < rings[i][2] + 2) ip.set(x, y, i + 1);
		return ip;
	}

	/** An image of c channels, z slices and t frames, each plane the rings at 1000 less 100 per plane. */
	public static ImagePlus image(String title, int c, int z, int t) {
		ImageStack stack = new ImageStack(256, 256);
		for (int i = 0; i < c * z * t; i++) stack.addSlice(plane(RINGS, 1000 - 100 * i));
		ImagePlus imp = new ImagePlus(title, stack);
		imp.setDimensions(c, z, t);
		if (c > 1) imp.setOpenAsHyperStack(true);
		return microns(imp);
	}

	public static ImagePlus microns(ImagePlus imp) {
		Calibration cal = imp.getCalibration();
		cal.pixelWidth = cal.pixelHeight = 0.5;
		cal.setUnit("micron");
		return imp;
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(200);
		}
	}

	/** The components of a type in a window, in layout order. */
	public static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) list.add(type.cast(child));
			if (child instanceof Container) list.addAll(find((Container) child, type));
		}
		return list;
	}

	/** The showing window of a type, waited for. */
	public static <T extends Window> T window(Class<T> type) throws InterruptedException {
		List<T> found = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) return found.add(type.cast(w));
			return false;
		}, 30);
		return found.get(0);
	}

	/** Clicks the button with this text in a window, on the event thread. */
	public static void click(Container window, String text) throws Exception {
		for (AbstractButton b : find(window, AbstractButton.class))
			if (text.equals(b.getText())) {
				SwingUtilities.invokeAndWait(b::doClick);
				return;
			}
		throw new AssertionError(text);
	}
}
