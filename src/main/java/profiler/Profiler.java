/*
 * Holds one image and a list of GUVSets, one for each frame and slice, and tracks the image's
 * current channel, slice and frame. setImage fills the list from a .zip ROI set next to the image.
 * Failing that, it reads a _cp_masks.tif label image, or it builds empty sets. updatePosition then
 * selects the matching set and passes it to the table models. The editing methods change the
 * current set, recalculate it, refresh the overlay and publish "mean", "corrected" and "SD"
 * through property change events. Most of them dereference imp and set without checks, so setImage
 * must run first.
 */
package profiler;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.plugin.PlugIn;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import loci.common.DebugTools;

import shared.GUV;
import shared.GUVReader;
import shared.GUVSet;
import shared.Profile;

/**
 * This is a PlugIn for ImageJ that reads CellPose-labeled GUVs and allows
 * profiling them.
 */
public class Profiler implements PlugIn {

  public static final String TITLE = "GUV Profiler";
  static final String VERSION = "2.4";

  /**
   * The table model is built with this Profiler, so cell edits can call updateStatistics.
   */
  final GUVTableModel guvTableModel;
  final ProfileTableModel profileTableModel;

  ImagePlus imp;
  /**
   * Holds one GUVSet for each frame and slice of the image. It is null after reset.
   */
  List<GUVSet> list;

  /** Support property changes in the GUI's labels */
  private final PropertyChangeSupport pcs;

  /** The currently active slice, frame and channel */
  private GUVSet set;
  /**
   * Set by displayProfile and displayProfiles to the GUV whose lines are shown.
   */
  private GUV activeGUV;
  /**
   * One-based, as from imp.getC(), and 0 after reset. Statistics and table models use channel - 1.
   */
  private int channel;
  private int slice;
  private int frame;
  /**
   * One-based channel read from the image's "transmitted" property, or -1 when there is none.
   */
  private int transmittedChannel;

  public Profiler() {
    pcs = new PropertyChangeSupport(this);
    guvTableModel = new GUVTableModel(this);
    // The profile model wraps the GUV model, so the GUV model must be created first.
    profileTableModel = new ProfileTableModel(guvTableModel);
  }

  /**
   * Check if required PlugIns are available. If not, display a message.
   */
  public static void checkPlugins() {
    // check if Bio-Formats PlugIn is available
    try {
      // Each check returns after showing its message, so only the first missing plugin is
      // reported. Loading the class by name only tests whether it is present.
      Class.forName("loci.plugins.BF");

      // set verbosity level of Bio-Formats to 'error'
      DebugTools.setRootLevel("ERROR");
    }
    catch (final Exception e) {
      // Any exception here, including one from setRootLevel, is reported as a missing Bio-Formats
      // plugin.
      JOptionPane.showMessageDialog(null,
        "Bio-Formats plugin not found.\nIt should be built-in in Fiji.", TITLE,
        JOptionPane.ERROR_MESSAGE);
      return;
    }

    // check if Blow/Lasso PlugIn is available
    try {
      Class.forName("plugin.Lasso");
    }
    catch (final ClassNotFoundException e) {
      JOptionPane.showMessageDialog(null,
        "Required Blow/Lasso tool not found.\nIt should be built-in in Fiji.",
        TITLE, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // check if Circle Fitter is available
    try {
      Class.forName("fiji.util.Circle_Fitter");
    }
    catch (final ClassNotFoundException e) {
      JOptionPane.showMessageDialog(null,
        "Required Circle Fitter plugin not found.\nIt should be built-in in Fiji.",
        TITLE, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // check if BIOP Max Inscribed Circles is available
    try {
      Class.forName("ch.epfl.biop.MaxInscribedCircles");
    }
    catch (final ClassNotFoundException e) {
      JOptionPane.showMessageDialog(null,
        "Required BIOP plugin not found.\n" +
          "Install it with Help -> Update... -> Manage Update Sites ->\n" +
          "Scroll down and check the 'PTBIOP' update site.",
        TITLE, JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void run(final String arg) {
    checkPlugins();

    // Preferences are read before the dialog is built.
    GUV.readPreferences();

    final Dialog dialog = new Dialog(this, TITLE, VERSION);
    dialog.setVisible(true);
  }

  void adjustLine(final int guvIndex, final int profileIndex) {
    if (set == null || imp == null) return;

    final GUV guv = set.get(guvIndex);
    // The image's current selection is used as the point ROI that moves the profile line. The GUV
    // and the set are then recalculated.
    guv.profiles.get(profileIndex).adjustLine(imp, (PointRoi) imp.getRoi());
    guv.calculateAll();
    set.calculateAll();
    updateStatistics(imp.getC() - 1);
  }

  int add(final boolean displayOutlines) {
    if (imp == null || set == null) return -1;

    final Roi roi = imp.getRoi();
    if (roi == null) return -1;
    // The current selection is replaced by a fitted circle, placed at the current slice and frame.
    final OvalRoi circle = GUVReader.fitCircle(imp, roi, 5, false);
    circle.setPosition(0, slice, frame);
    final GUV guv = new GUV(set.getNextID(), imp, circle, slice, frame, set.all);
    guv.measureAll(imp);
    set.add(guv);
    set.calculateAll();
    updateStatistics(channel - 1);
    displayProfiles(set.count() - 1, displayOutlines);

    // Returns the new GUV's index, which is the last one, or -1 when there is no image, set or
    // selection.
    return set.count() - 1;
  }

  void addListener(final PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  void delete(final int... index) {
    final Overlay overlay = imp.getOverlay();

    for (final int i : index) {
      final GUV guv = set.delete(i);
      // Only the outline of each deleted GUV leaves the overlay; other overlay items stay.
      overlay.remove(guv.roi);
    }

    set.calculateAll();
    updateStatistics(channel - 1);

    imp.updateAndDraw();
  }

  void deleteAll() {
    // Clearing the overlay also removes any displayed profile lines.
    imp.getOverlay().clear();
    set.clear();
    updateStatistics(channel - 1);

    imp.updateAndDraw();
  }

  void displayOutlines(final boolean show) {
    final Overlay overlay = imp.getOverlay();

    for (final GUV guv : set.getAll()) {
      if (show) {
        overlay.add(guv.roi);
      }
      else {
        overlay.remove(guv.roi);
      }
    }

    imp.updateAndDraw();
  }

  void displayProfile(final int index, final int profile) {
    final Overlay overlay = imp.getOverlay();
    // The overlay is cleared first, so an index of -1 simply leaves it empty.
    overlay.clear();

    if (index > -1) {
      activeGUV = set.get(index);
      final Profile p = activeGUV.profiles.get(profile);
      overlay.add(p.line, String.valueOf(p.id));
    }

    imp.updateAndDraw();
  }

  void displayProfiles(final int index, final boolean displayOutline) {
    if (imp == null) return;

    final Overlay overlay = imp.getOverlay();
    // With an index, only the used profile lines of that GUV are shown, plus its outline if
    // requested.
    overlay.clear();

    if (index > -1) {
      activeGUV = set.get(index);

      for (final Profile p : activeGUV.profiles) {
        if (p.isUsed()) overlay.add(p.line, String.valueOf(p.id));
      }

      // display the GUV's outline
      if (displayOutline) overlay.add(activeGUV.roi);
    }
    else {
      // display all GUV's outlines
      displayOutlines(displayOutline);
    }

    imp.updateAndDraw();
  }

  GUV get(final int index) {
    // Returns null when there is no set or the index is negative.
    return (set == null || index < 0) ? null : set.get(index);
  }

  int getControl() {
    return set.getControlIndex();
  }

  void measureAll() {
    if (set == null || imp == null) return;

    set.measureAllChannels(imp);
    updateStatistics(channel - 1);
  }

  void reset(final boolean closeImage) {
    if (imp != null) {
      final Overlay overlay = imp.getOverlay();
      if (overlay != null) overlay.clear();

      try {
        imp.updateAndDraw();
      }
      catch (final Exception e) {
        // Nothing to do.
      }

      if (closeImage) {
        // Clearing the changes flag keeps ImageJ from prompting to save when the image closes.
        imp.changes = false;
        imp.close();
      }
    }

    imp = null;
    list = null;
    set = null;
    activeGUV = null;
    channel = 0;
    slice = 0;
    frame = 0;
    // Slice and frame go to 0, so the next updatePosition with ImageJ's one-based position always
    // reselects a set.
    transmittedChannel = -1;

    // An old value of null makes PropertyChangeSupport fire even when the new value repeats, so
    // the labels drop to 0.
    pcs.firePropertyChange("mean", null, 0d);
    pcs.firePropertyChange("corrected", null, 0d);
    pcs.firePropertyChange("SD", null, 0d);
  }

  void setImage(final ImagePlus imp, final boolean displayOutlines) {
    // A null argument keeps the old image, but the lines below use the parameter.
    if (imp != null) this.imp = imp;

    // get transmitted channel index property
    final String transmittedProp = imp != null ? imp.getProp("transmitted") : null;
    if (transmittedProp == null) {
      transmittedChannel = -1;
    }
    else {
      transmittedChannel = Integer.parseInt(transmittedProp);
    }

    if (imp.getOverlay() == null) {
      imp.setOverlay(new Overlay());
    }
    else {
      imp.getOverlay().clear();
    }

    // initialize overlay used to show profiles
    final Overlay overlay = imp.getOverlay();
    overlay.drawLabels(true);
    overlay.drawNames(true);
    overlay.setLabelFont(new Font("SansSerif", Font.BOLD, 16));
    overlay.setLabelColor(Color.CYAN);
    overlay.setFillColor(Color.CYAN);

    final FileInfo info = imp.getOriginalFileInfo();
    // Without original file info, the method returns before list and position are updated.
    if (info == null) return;

    final Path dir = Paths.get(info.directory);
    if (Files.notExists(dir)) {
      JOptionPane.showMessageDialog(null,
        "Directory of the active image cannot be read:\n" + dir, TITLE,
        JOptionPane.ERROR_MESSAGE);
      return;
    }

    // For an image titled "cells.tif", this looks for "cells.zip" and, failing that,
    // "cells_cp_masks.tif" in the same directory.
    final Path zip = dir.resolve(imp.getShortTitle() + ".zip");
    // A zip that exists but cannot be read leaves list unchanged.
    if (Files.exists(zip) && !Files.isReadable(zip)) return;

    // if the ROI set was not found, check for a _cp_masks file
    if (Files.notExists(zip)) {
      final Path labels = dir.resolve(imp.getShortTitle() + "_cp_masks.tif");
      if (Files.exists(labels) && Files.isReadable(labels)) {
        ImagePlus masks = IJ.openImage(String.valueOf(labels));

        // if the two images are not the same size, resize the labeled image
        if (masks.getWidth() != imp.getWidth()) {
          // The mask is resized to the image's width and height without interpolation. The
          // original mask is closed without a save prompt.
          final ImagePlus resized = masks.resize(imp.getWidth(), imp.getHeight(), "none");
          masks.changes = false;
          masks.close();
          masks = resized;
        }

        // read the labels
        final List<GUVSet> list = GUVReader.readLabels(imp, masks);
        masks.changes = false;
        masks.close();

        // measure cross-sections of newly read GUVs
        GUVReader.measure(list, imp);

        // save ROIs to a file
        GUVReader.saveRoiSet(list, zip.toString());
      }
    }

    if (Files.exists(zip)) {
      this.list = GUVReader.readRoiSet(imp, zip.toString());
    }
    else {
      // build an empty list
      this.list = new ArrayList<>(imp.getNFrames() * imp.getNSlices());

      for (int i = 1; i <= imp.getNFrames(); i++) {
        for (int j = 1; j <= imp.getNSlices(); j++) {
          final GUVSet set = new GUVSet(i, j, imp.getNChannels());
          this.list.add(set);
        }
      }
    }

    // Uses the image's one-based channel, slice and frame to pick the current set.
    updatePosition(imp.getC(), imp.getZ(), imp.getT());
    if (displayOutlines) displayOutlines(displayOutlines);
  }

  void setAsControl(final int index) {
    set.setAsControl(index);
    set.calculateAll();
    updateStatistics(channel - 1);
  }

  void updatePosition(final int channel, final int slice, final int frame) {
    // A new slice or frame reselects the set and also reapplies the channel. A change of channel
    // alone only reapplies the channel.
    if (this.slice != slice || this.frame != frame) {
      this.slice = slice;
      this.frame = frame;

      // The loop does not stop at a match. If no set matches, the current set and the table keep
      // their old set.
      for (final GUVSet set : this.list) {
        if (set.frame == frame && set.slice == slice) {
          this.set = set;
          guvTableModel.set(set);
        }
      }

      updateChannel(channel);
    }
    else if (this.channel != channel) {
      updateChannel(channel);
    }
  }

  /**
   * Takes a zero-based channel index, so callers pass channel - 1.
   */
  void updateStatistics(final int channel) {
    pcs.firePropertyChange("mean", null, set.mean[channel]);
    pcs.firePropertyChange("corrected", null, getCorrectedMean(channel));
    pcs.firePropertyChange("SD", null, set.sd[channel]);
  }

  // -- private methods --

  private double getCorrectedMean(final int channel) {
    final GUV guv = set.getControl(); // background
    // The control GUV serves as background: a set mean of 120 with a control mean of 20 gives 100.
    // Without a control, the set mean is returned unchanged.
    return guv == null ? set.mean[channel] : set.mean[channel] - guv.mean[channel];
  }

  private void updateChannel(final int channel) {
    this.channel = channel;
    // The transmitted check compares one-based numbers, while the models and statistics receive
    // the zero-based index.
    final boolean isTransmittedChannel = channel == transmittedChannel;
    final int index = channel - 1;
    guvTableModel.setChannel(index, isTransmittedChannel);
    profileTableModel.setChannel(index);
    updateStatistics(index);
  }

}
