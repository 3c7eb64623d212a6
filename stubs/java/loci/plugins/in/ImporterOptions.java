/* Stand-in for Bio-Formats (loci.plugins.in.ImporterOptions): the file and the series to open. */
package loci.plugins.in;

import java.util.HashSet;
import java.util.Set;

public class ImporterOptions {

	private String id;
	private boolean openAllSeries;
	private final Set<Integer> seriesOn = new HashSet<>();

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setOpenAllSeries(boolean openAllSeries) {
		this.openAllSeries = openAllSeries;
	}

	public void setSeriesOn(int series, boolean on) {
		if (on) seriesOn.add(series);
		else seriesOn.remove(series);
	}

	public boolean isSeriesOn(int series) {
		return openAllSeries || seriesOn.contains(series);
	}
}
