/*
 * Holds one line ROI drawn on a multichannel image, together with per-channel measurements taken
 * along it. measure reads the pixel profile of the current channel, and measureAll runs it for
 * every channel. adjustLine moves the line's end point, swaps the line in the image overlay and
 * re-measures. Results and the use flag are also written onto the line as text properties.
 */
package shared;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Plot;
import ij.gui.PointRoi;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.stream.IntStream;

public class Profile {
    private static final int STROKE = 1;

    public int id;
    public Line line;
    public double[] intensity; // channel number index
    public double[] radius; // channel number index
    /**
     * First profile index shown by plot; earlier samples are left out.
     */
    int fitStart = 0;
    private boolean use = true;

    Profile(int profileID, Line line, int nChannels) {
        this.id = profileID;
        this.line = line;
        this.line.setStrokeWidth(STROKE);
        this.radius = new double[nChannels];
        this.intensity = new double[nChannels];
    }

    static void plot(Profile p) {
        double[] values = p.line.getPixels();
        // X values start at fitStart so the original pixel distances are kept, e.g. fitStart 3
        // with 10 samples plots x = 3..9.
        double[] valuesX = IntStream.range(p.fitStart, values.length).asDoubleStream().toArray();
        double[] valuesY = Arrays.copyOfRange(values, p.fitStart, values.length);
        Plot plot = new Plot("Line " + p.id, "Distance (pixel)", "Intensity");
        plot.add("line", valuesX, valuesY);
        plot.show();
    }

    public void adjustLine(ImagePlus imp, PointRoi roi) {
        // The start point is kept and the end moves to the first point of the ROI. The new line
        // keeps the old one's name, position and properties, and is swapped into the overlay under
        // the same id label.
        Point2D p = roi.getContainedPoints()[0];
        Line line = new Line(this.line.x1d, this.line.y1d, p.getX(), p.getY());
        line.setStrokeWidth(STROKE);
        line.setName(this.line.getName());
        line.setPosition(this.line.getCPosition(), this.line.getZPosition(), this.line.getTPosition());
        line.setProperties(this.line.getProperties());
        final Overlay overlay = imp.getOverlay();
        overlay.remove(this.line);
        this.line = line;
        overlay.add(this.line, String.valueOf(this.id));
        measureAll(imp);
    }

    public boolean isUsed() {
        return use;
    }

    public void measure(final ImagePlus imp) {
        // getChannel is 1-based while the arrays are 0-based, so channel 1 fills index 0.
        int channel = imp.getChannel() - 1;
        // The line is made the image's ROI only while its pixels are read and is removed again at
        // the end.
        imp.setRoi(line);
        double min = Double.MAX_VALUE;
        double max = 0;
        double value;
        double[] values = line.getPixels();
        // Only a strictly greater value moves radius, so ties keep the first peak: [2,5,5,1] gives
        // radius 1 and intensity 5-1=4.
        for (int i = 0; i < values.length; i++) {
            value = values[i];
            if (value > max) {
                max = value;
                radius[channel] = i;
            }
            if (value < min) {
                min = value;
            }
        }
        intensity[channel] = max - min;

        line.setProperty("intensity-ch" + channel, String.valueOf(intensity[channel]));
        line.setProperty("radius-ch" + channel, String.valueOf(radius[channel]));
        imp.deleteRoi();
    }

    public void measureAll(final ImagePlus imp) {
        int currentChannel = imp.getC();
        // Channels are selected one by one (1-based), so measure reads each of them, and the
        // originally shown channel is restored afterwards.
        for (int i = 1; i <= imp.getNChannels(); i++) {
            imp.setC(i);
            measure(imp);
        }
        imp.setC(currentChannel);
    }

    public void setUsed(boolean use) {
        this.use = use;
        line.setProperty("use", String.valueOf(this.use));
    }
}
