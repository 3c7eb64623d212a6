/*
 * Backs the GUV table: each row is one GUV of the current GUVSet, and the columns are its id, its
 * "used" flag, and its mean and SD for one channel. The Profiler supplies the set and the
 * zero-based channel index. When no set is held or the channel is the transmitted one, the table
 * has no rows. Ticking the Used column recalculates the set for that channel and asks the Profiler
 * to republish its statistics.
 */
package profiler;

import javax.swing.table.AbstractTableModel;

import shared.GUV;
import shared.GUVSet;

class GUVTableModel extends AbstractTableModel {

  /**
   * Column indices follow this order, and getColumnClass, getValueAt and isCellEditable rely on
   * it.
   */
  private static final String[] HEADERS = { "#", "Used", "Mean", "+/- SD" };

  /**
   * A null set means the table is empty. set() replaces it and reset() clears it.
   */
  GUVSet set;

  private final Profiler profiler;
  /**
   * Zero-based index into each GUV's mean and sd arrays; the Profiler passes its one-based channel
   * minus one.
   */
  private int channel;
  private boolean isTransmittedChannel;


  /**
   * Constructor
   *
   * @param profiler The {@link Profiler Profiler} instance.
   */
  public GUVTableModel(final Profiler profiler) {
    this.profiler = profiler;
    channel = 0;
  }

  @Override
  public int findColumn(final String name) {
    for (int i = 0; i < HEADERS.length; i++) {
      if (HEADERS[i].equals(name)) return i;
    }

    // An unknown name maps to column 0 rather than -1.
    return 0;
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
      case 2:
      case 3:
        return Double.class;
      default:
        return String.class;
    }
  }

  @Override
  public String getColumnName(final int col) {
    return HEADERS[col];
  }

  @Override
  public int getRowCount() {
    // Zero rows keep a JTable from asking getValueAt, which reads set without a null check.
    return (set == null || isTransmittedChannel) ? 0 : set.count();
  }

  @Override
  public Object getValueAt(final int row, final int col) {
    final GUV guv = set.get(row);
    if (guv == null) return null;

    switch (col) {
      case 0:
        return guv.id;
      case 1:
        return guv.isUsed();
      case 2:
        return guv.mean[channel];
      case 3:
        return guv.sd[channel];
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
      final GUV guv = set.get(row);
      guv.setUsed((Boolean) value);
      // The set is recalculated before the Profiler reads set.mean and set.sd, so the labels show
      // the new totals.
      set.calculate(channel);
      fireTableCellUpdated(row, col);
      profiler.updateStatistics(channel);
    }
  }

  GUV get(final int index) {
    return set.get(index);
  }

  /**
   * No event is fired here; Profiler.updatePosition follows with updateChannel, whose setChannel
   * call fires fireTableDataChanged.
   */
  void set(final GUVSet set) {
    this.set = set;
  }

  void setChannel(final int channel, final boolean isTransmittedChannel) {
    this.channel = channel;
    this.isTransmittedChannel = isTransmittedChannel;
    fireTableDataChanged();
  }

  void reset() {
    this.set = null;
    isTransmittedChannel = false;

    fireTableDataChanged();
  }

  void update(final int index) {
    // The GUV at index is recalculated first, then the whole set for the current channel. Only
    // that row is repainted before the set figures go to the Profiler's listeners.
    this.set.get(index).calculate(channel);
    this.set.calculate(channel);
    fireTableRowsUpdated(index, index);
    profiler.updateStatistics(channel);
  }

}
