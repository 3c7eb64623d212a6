package profiler;

import javax.swing.table.AbstractTableModel;

import shared.GUV;
import shared.Profile;

/**
 * Table of the profiles of the selected GUV; channel here is the zero-based index into each
 * profile's intensity and radius arrays.
 */
class ProfileTableModel extends AbstractTableModel {

  private static final String[] HEADERS = { "#", "Used", "Intensity", "Radius" };

  private final GUVTableModel guvTableModel;
  private GUV guv;
  private int index = -1;
  private int channel;

  /**
   * Constructor
   *
   * @param guvTableModel The table model of the GUVs whose profiles are shown.
   */
  public ProfileTableModel(final GUVTableModel guvTableModel) {
    this.guvTableModel = guvTableModel;
  }

  @Override
  public int getColumnCount() {
    return HEADERS.length;
  }

  @Override
  public Class<?> getColumnClass(final int col) {
    switch (col) {
      case 0:
        return Integer.class;
      case 1:
        return Boolean.class;
      default:
        return Double.class;
    }
  }

  @Override
  public String getColumnName(final int col) {
    return HEADERS[col];
  }

  @Override
  public int getRowCount() {
    return guv == null ? 0 : guv.profiles.size();
  }

  @Override
  public Object getValueAt(final int row, final int col) {
    final Profile p = guv.profiles.get(row);

    switch (col) {
      case 0:
        return p.id;
      case 1:
        return p.isUsed();
      case 2:
        return p.intensity[channel];
      case 3:
        return p.radius[channel];
    }

    return null;
  }

  @Override
  public boolean isCellEditable(final int row, final int col) {
    return col == 1;
  }

  @Override
  public void setValueAt(final Object value, final int row, final int col) {
    if (col == 1) {
      guv.profiles.get(row).setUsed((Boolean) value);
      fireTableCellUpdated(row, col);
      // Recalculates the GUV and its set and refreshes the statistics.
      guvTableModel.update(index);
    }
  }

  /**
   * Takes a zero-based channel index.
   */
  void setChannel(final int channel) {
    this.channel = channel;
    fireTableDataChanged();
  }

  /**
   * Takes the GUV's model index; -1 means no GUV and no rows.
   */
  void setGUV(final int index) {
    this.index = index;
    guv = index < 0 ? null : guvTableModel.get(index);
    fireTableDataChanged();
  }

}
