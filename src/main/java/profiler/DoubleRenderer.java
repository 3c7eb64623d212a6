/*
 * Table cell renderer that right-aligns cell values and always shows one decimal place, so 3.14159
 * appears as "3.1", 2 as "2.0", and null as an empty cell.
 */
package profiler;

import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

class DoubleRenderer extends DefaultTableCellRenderer {
	
	private static final DecimalFormat DF = new DecimalFormat("###.#");
	static {
		DF.setMaximumFractionDigits(1);
		DF.setMinimumFractionDigits(1);
	}
	
	@Override
	public void setValue(Object value) {
		setText((value == null) ? "" : DF.format(value));
		setHorizontalAlignment(JLabel.RIGHT);
	}
	
}
