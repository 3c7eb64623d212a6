/* Stand-in for Bio-Formats (loci.formats.ImageReader): reads OME-TIFF and plain TIFF files with
 * ImageJ's TIFF decoder and fills the store from the file's own OME-XML, parsed by the real
 * OME-XML model. Other formats cannot be read without Bio-Formats. */
package loci.formats;

import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.TiffDecoder;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import loci.common.xml.XMLTools;

import ome.xml.meta.MetadataStore;
import ome.xml.meta.OMEXMLMetadataRoot;
import ome.xml.model.OMEModelImpl;

public class ImageReader {

	private MetadataStore store;
	private String format;
	private int seriesCount;

	public void setMetadataStore(MetadataStore store) {
		this.store = store;
	}

	public void setId(String id) throws IOException {
		File file = new File(id);
		format = getFormat(file.getName());
		if (format == null || !format.equals("OME-TIFF") && !format.equals("Tagged Image File Format")) {
			throw new IOException("Cannot read " + file.getName()
					+ (format == null ? "" : " (" + format + ")") + " without Bio-Formats");
		}
		FileInfo[] info = new TiffDecoder(file.getParent() + File.separator, file.getName()).getTiffInfo();
		if (info == null) {
			throw new IOException("Cannot read " + file.getName());
		}
		if (format.equals("OME-TIFF")) {
			try {
				OMEXMLMetadataRoot root = new OMEXMLMetadataRoot(
						XMLTools.parseDOM(info[0].description).getDocumentElement(), new OMEModelImpl());
				store.setRoot(root);
				seriesCount = root.sizeOfImageList();
			} catch (Exception e) {
				throw new IOException("Cannot read the OME-XML of " + file.getName() + ": " + e.getMessage(), e);
			}
		} else {
			// The channel count of ImageJ's own description, read without the pixels.
			Properties description = new FileOpener(info[0]).decodeDescriptionString(info[0]);
			int channels = description == null ? 1 : Integer.parseInt(description.getProperty("channels", "1"));
			store.setRoot(new OMEXMLMetadataRoot());
			store.setImageID("Image:0", 0);
			store.setImageName(file.getName(), 0);
			store.setPixelsID("Pixels:0", 0);
			for (int c = 0; c < channels; c++) {
				store.setChannelID("Channel:0:" + c, 0, c);
			}
			seriesCount = 1;
		}
	}

	public String getFormat() {
		return format;
	}

	public int getSeriesCount() {
		return seriesCount;
	}

	public void setSeries(int series) {
		// All series share the one store, indexed by series.
	}

	public void close() {
		seriesCount = 0;
	}

	static String getFormat(String name) {
		name = name.toLowerCase();
		if (name.endsWith(".ome.tif") || name.endsWith(".ome.tiff")) return "OME-TIFF";
		if (name.endsWith(".czi")) return "Zeiss CZI";
		if (name.endsWith(".lsm")) return "Zeiss Laser-Scanning Microscopy";
		if (name.endsWith(".stk") || name.endsWith(".nd")) return "Metamorph STK";
		if (name.endsWith(".tif") || name.endsWith(".tiff")) return "Tagged Image File Format";
		return null;
	}
}
