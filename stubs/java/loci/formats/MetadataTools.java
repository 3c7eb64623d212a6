/* Stand-in for Bio-Formats (loci.formats.MetadataTools): hands out the real OME-XML metadata. */
package loci.formats;

import loci.formats.meta.IMetadata;

import ome.xml.meta.OMEXMLMetadataImpl;

public final class MetadataTools {

	private static class OMEXMLMetadata extends OMEXMLMetadataImpl implements IMetadata {
	}

	private MetadataTools() {
	}

	public static IMetadata createOMEXMLMetadata() {
		return new OMEXMLMetadata();
	}
}
