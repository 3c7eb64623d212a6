/* Stand-in for Bio-Formats (loci.plugins.BF): opens the switched-on series of an OME-TIFF or a
 * plain TIFF through ImageJ. */
package loci.plugins;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.measure.Calibration;
import ij.plugin.HyperStackConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.plugins.in.ImporterOptions;

import ome.units.UNITS;
import ome.units.quantity.Length;

public final class BF {

	private BF() {
	}

	public static ImagePlus[] openImagePlus(ImporterOptions options) throws IOException {
		String id = options.getId();
		IMetadata meta = MetadataTools.createOMEXMLMetadata();
		ImageReader reader = new ImageReader();
		reader.setMetadataStore(meta);
		reader.setId(id);

		List<ImagePlus> list = new ArrayList<>();
		if (!reader.getFormat().equals("OME-TIFF")) {
			// A plain TIFF is opened by ImageJ's own opener here, so the importer's other options
			// play no part, unlike Bio-Formats, which reads the file itself.
			if (options.isSeriesOn(0)) list.add(IJ.openImage(id));
			return list.toArray(new ImagePlus[0]);
		}

		File file = new File(id);
		ImageStack planes = new Opener().openTiff(file.getParent() + File.separator, file.getName()).getStack();
		// The planes of all series follow each other in file order.
		int offset = 0;
		for (int s = 0; s < reader.getSeriesCount(); s++) {
			int c = meta.getPixelsSizeC(s).getValue();
			int z = meta.getPixelsSizeZ(s).getValue();
			int t = meta.getPixelsSizeT(s).getValue();
			if (options.isSeriesOn(s)) {
				ImageStack stack = new ImageStack(planes.getWidth(), planes.getHeight());
				for (int i = 1; i <= c * z * t; i++) {
					stack.addSlice(planes.getProcessor(offset + i));
				}
				String name = meta.getImageName(s);
				ImagePlus imp = new ImagePlus(name == null ? file.getName() : name, stack);
				String order = meta.getPixelsDimensionOrder(s).getValue().toLowerCase();
				imp = HyperStackConverter.toHyperStack(imp, c, z, t, order, "Composite");
				Calibration cal = imp.getCalibration();
				Length x = meta.getPixelsPhysicalSizeX(s);
				Length y = meta.getPixelsPhysicalSizeY(s);
				if (x != null && y != null) {
					cal.pixelWidth = x.value(UNITS.MICROMETER).doubleValue();
					cal.pixelHeight = y.value(UNITS.MICROMETER).doubleValue();
					cal.setUnit("micron");
				}
				list.add(imp);
			}
			offset += c * z * t;
		}
		return list.toArray(new ImagePlus[0]);
	}
}
