/* Stand-in for Fiji's Blow/Lasso tool (plugin.Lasso): a plugin tool whose click selects the
 * region around the clicked point with ImageJ's Wand. */
package plugin;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.plugin.tool.PlugInTool;

import java.awt.event.MouseEvent;

public class Lasso extends PlugInTool {

	private static final double TOLERANCE = 20;

	@Override
	public void mousePressed(ImagePlus imp, MouseEvent e) {
		ImageCanvas canvas = imp.getCanvas();
		IJ.doWand(imp, canvas.offScreenX(e.getX()), canvas.offScreenY(e.getY()), TOLERANCE, "Legacy");
		e.consume();
	}

	@Override
	public String getToolName() {
		return "Lasso/Blow Tool";
	}

	@Override
	public String getToolIcon() {
		return "C000O11ee";
	}
}
