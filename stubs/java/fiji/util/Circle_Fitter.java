/* Stand-in for Fiji's Circle Fitter (fiji.util.Circle_Fitter): thresholds the processor with
 * ImageJ's automatic threshold and fits a circle by least squares to the pixels above it. */
package fiji.util;

import ij.gui.OvalRoi;
import ij.process.AutoThresholder;
import ij.process.ImageProcessor;

public class Circle_Fitter {

	private ImageProcessor ip;
	private double threshold;

	public void setImageProcessor(ImageProcessor ip) {
		this.ip = ip;
	}

	public void setAutoThreshold() {
		ip.setAutoThreshold(AutoThresholder.Method.Default, true, ImageProcessor.NO_LUT_UPDATE);
		threshold = ip.getMinThreshold();
		ip.resetThreshold();
	}

	/**
	 * Algebraic least squares fit of x² + y² + Dx + Ey + F = 0 to the pixels at or above the
	 * threshold.
	 */
	public OvalRoi calculateRoi() {
		double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0, sxz = 0, syz = 0, sz = 0, n = 0;
		for (int y = 0; y < ip.getHeight(); y++) {
			for (int x = 0; x < ip.getWidth(); x++) {
				if (ip.getPixelValue(x, y) < threshold) continue;
				double px = x + 0.5, py = y + 0.5, z = px * px + py * py;
				sx += px; sy += py; sxx += px * px; syy += py * py; sxy += px * py;
				sxz += px * z; syz += py * z; sz += z; n++;
			}
		}
		double[][] a = { { sxx, sxy, sx }, { sxy, syy, sy }, { sx, sy, n } };
		double[] b = { -sxz, -syz, -sz };
		double[] def = solve(a, b);
		double cx = -def[0] / 2, cy = -def[1] / 2;
		double r = Math.sqrt(cx * cx + cy * cy - def[2]);
		return new OvalRoi(cx - r, cy - r, 2 * r, 2 * r);
	}

	/** Cramer's rule for three equations. */
	private static double[] solve(double[][] a, double[] b) {
		double det = det(a);
		double[] result = new double[3];
		for (int i = 0; i < 3; i++) {
			double[][] m = { a[0].clone(), a[1].clone(), a[2].clone() };
			for (int j = 0; j < 3; j++) m[j][i] = b[j];
			result[i] = det(m) / det;
		}
		return result;
	}

	private static double det(double[][] m) {
		return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	}
}
