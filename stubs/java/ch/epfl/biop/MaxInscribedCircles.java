/* Stand-in for the PTBIOP plugin's MaxInscribedCircles (ch.epfl.biop.MaxInscribedCircles):
 * finds the largest circle inside the image's selection with ImageJ's EDM. */
package ch.epfl.biop;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.filter.EDM;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.List;

public final class MaxInscribedCircles {

	private MaxInscribedCircles() {
	}

	/**
	 * Returns the largest circle that fits inside the current selection, in a list of one, or an
	 * empty list without a selection.
	 */
	public static List<Roi> findCircles(ImagePlus imp, double minDiameter, boolean selectionOnly) {
		List<Roi> circles = new ArrayList<>();
		Roi roi = imp.getRoi();
		if (roi == null) return circles;

		ByteProcessor mask = new ByteProcessor(imp.getWidth(), imp.getHeight());
		mask.setColor(255);
		mask.fill(roi);
		FloatProcessor edm = new EDM().makeFloatEDM(mask, 0, true);

		int cx = 0, cy = 0;
		float max = 0;
		for (int y = 0; y < edm.getHeight(); y++) {
			for (int x = 0; x < edm.getWidth(); x++) {
				if (edm.getf(x, y) > max) {
					max = edm.getf(x, y);
					cx = x;
					cy = y;
				}
			}
		}
		if (max > 0 && 2 * max >= minDiameter) {
			circles.add(new OvalRoi(cx + 0.5 - max, cy + 0.5 - max, 2 * max, 2 * max));
		}
		return circles;
	}
}
