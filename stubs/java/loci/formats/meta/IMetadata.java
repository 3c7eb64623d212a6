/* Stand-in for Bio-Formats (loci.formats.meta.IMetadata): the metadata store and retrieve
 * interface, taken whole from the real OME-XML model. */
package loci.formats.meta;

public interface IMetadata extends ome.xml.meta.IMetadata {
}
