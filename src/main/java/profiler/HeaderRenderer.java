package profiler;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a column header with the table header's own default renderer at the given horizontal
 * alignment, e.g. SwingConstants.CENTER.
 */
class HeaderRenderer implements TableCellRenderer {
	
	private final TableCellRenderer renderer;
	private final int alignment;
	
	HeaderRenderer(JTable table, int alignment) {
		this.renderer = table.getTableHeader().getDefaultRenderer();
		this.alignment = alignment;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (c instanceof JLabel) ((JLabel) c).setHorizontalAlignment(alignment);
		return c;
	}
	
}
