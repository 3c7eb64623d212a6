/*
 * Drives the profiler window end to end on a temporary folder. Each test writes a two-channel ring
 * image and its label masks there, runs the plugin on the Swing event thread, opens the image and
 * waits for the vesicle table to fill. Helpers then act on the window's tables, buttons, popup
 * menu and number fields, and answer modal questions from a separate thread. The fields dir,
 * profiler, dialog, imp and both tables are set by open and shared by the helpers, so every test
 * calls open first. quit also reads dialog after each test.
 */
package profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.PointRoi;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.GUV;
import shared.Profile;
import shared.Rings;

/**
 * Drives the GUV Profiler window as a user does, on a two-channel image of rings with its labels.
 */
public class ProfilerTest {

	/**
	 * TemporaryFolder gives each test a new folder and deletes it afterwards, so the images,
	 * masks, zip and csv files of one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path dir;
	private Profiler profiler;
	/**
	 * The profiler window, found in open by scanning the open windows; quit closes it only while
	 * it is displayable, because one test closes it through its own menu.
	 */
	private Dialog dialog;
	private ImagePlus imp;
	/**
	 * Set in open by position in the component search: the first table lists vesicles and the
	 * second the profiles of the selected vesicle.
	 */
	private JTable guvTable;
	private JTable profileTable;

	/**
	 * ImageJ is started once for the class, before any test opens an image or runs the plugin.
	 */
	@BeforeClass
	public static void start() {
		Rings.startImageJ();
	}

	@After
	public void quit() throws Exception {
		// quit is called on the event thread to keep Swing access there, and the check skips a
		// window that a test has already closed.
		if (dialog.isDisplayable()) edt(() -> dialog.quit());
		if (imp != null) {
			// Clearing changes lets close go ahead without a prompt to save.
			imp.changes = false;
			imp.close();
		}
	}

	/** Runs the plugin, then opens the image, which the window takes. */
	private void open() throws Exception {
		dir = folder.getRoot().toPath();
		// The masks file takes the image's base name with the _cp_masks suffix, and the window
		// builds its vesicles from these labels.
		IJ.saveAsTiff(Rings.image("rings", 2, 1, 1), dir.resolve("rings.tif").toString());
		IJ.saveAsTiff(new ImagePlus("m", Rings.labels(Rings.RINGS)), dir.resolve("rings_cp_masks.tif").toString());
		profiler = new Profiler();
		// invokeAndWait blocks until run returns on the event thread, so the window scan below
		// runs after it.
		edt(() -> profiler.run(""));
		// Dialog is the profiler package's own window class, since java.awt.Dialog is not imported
		// here; if several match, the last one in the list is kept.
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isDisplayable()) dialog = (Dialog) w;
		// Indices 0 and 1 depend on the vesicle table coming before the profile table in the
		// search order.
		List<JTable> tables = Rings.find(dialog, JTable.class);
		guvTable = tables.get(0);
		profileTable = tables.get(1);
		// The image is shown only after the window exists, and showing it is what hands it to the
		// window.
		imp = IJ.openImage(dir.resolve("rings.tif").toString());
		imp.show();
		// Polls until the profiler holds a vesicle list, within the limit passed to Rings.waitFor.
		Rings.waitFor(() -> profiler.list != null, 20);
		// measuring steps through the channels; the tests start on the first
		imp.setC(1);
		// Waits until rows exist and the raw mean reads within 5 of 900, the first channel's
		// value, so every test starts from the same channel and numbers.
		Rings.waitFor(() -> guvTable.getRowCount() > 0 && Math.abs(field(0) - 900) < 5, 20);
	}

	/**
	 * invokeAndWait rethrows a failure inside r wrapped in an InvocationTargetException, so an
	 * assertion that fails on the event thread still fails the test.
	 */
	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private void click(String text) throws Exception {
		Rings.click(dialog, text);
	}

	/** Clicks "Set" or "Save results": the window shows the wait cursor until the work in the background ends. */
	private void clickInBackground(String text) throws Exception {
		// Each button whose text matches is clicked, and the wait cursor is asserted in the same
		// event-thread task, before the background work can finish and reset it.
		for (AbstractButton b : Rings.find(dialog, AbstractButton.class))
			if (text.equals(b.getText())) edt(() -> {
				b.doClick();
				assertEquals(Cursor.WAIT_CURSOR, dialog.getCursor().getType());
			});
		// Returns once the cursor is back to default, which marks the end of the background work.
		Rings.waitFor(() -> dialog.getCursor().getType() == Cursor.DEFAULT_CURSOR, 20);
	}

	private void menu(String text) throws Exception {
		// Items are matched by their text in the vesicle table's popup menu; the cast needs every
		// sub-element to be a JMenuItem.
		for (MenuElement e : guvTable.getComponentPopupMenu().getSubElements())
			if (((JMenuItem) e).getText().equals(text)) edt(((JMenuItem) e)::doClick);
	}

	/** Answers the next question dialog, from another thread, as the user does. */
	private static void answer(String button) {
		// The menu click that opens the question blocks, so this thread waits for the JDialog with
		// Rings.window and clicks the button in it.
		new Thread(() -> {
			try {
				Rings.click(Rings.window(JDialog.class), button);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
	}

	/** Mean raw (0), Corrected (1) and +/-SD (2): the last three number fields, after the spinners'. */
	private double field(int i) {
		// With n fields, index n - 3 + i picks Mean raw for 0, Corrected for 1 and SD for 2; with
		// five fields, for example, i = 1 reads index 3.
		List<JFormattedTextField> fields = Rings.find(dialog, JFormattedTextField.class);
		return ((Number) fields.get(fields.size() - 3 + i).getValue()).doubleValue();
	}

	private void select(JTable table, int row) throws Exception {
		// Selecting a vesicle row decides what the profile table and the overlay show.
		edt(() -> table.setRowSelectionInterval(row, row));
	}

	/** Sorts a table by its "#" column, last first, as two clicks on its header do. */
	private void sortDescending(JTable table) throws Exception {
		// Sort key 0 is the # column; the row numbers the tests use after this are view indices in
		// that order.
		edt(() -> table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING))));
	}

	@Test
	public void setImageBuildsVesiclesFromTheMasksAndShowsTheSelectedOnes() throws Exception {
		open();
		// Opening the image has already written the ROI set beside it.
		assertTrue(Files.exists(dir.resolve("rings.zip")));
		assertEquals("rings.tif", Rings.find(dialog, JTextField.class).get(0).getText());
		assertEquals(4, guvTable.getRowCount());
		assertEquals(900, field(0), 5);

		select(guvTable, 0);
		// Selecting the first vesicle fills the profile table with GUV.nProfiles rows.
		assertEquals(GUV.nProfiles, profileTable.getRowCount());
		// its profile lines and its outline
		assertEquals(GUV.nProfiles + 1, imp.getOverlay().size());

		// Selecting one profile cuts the overlay down to that profile's line, the same Line object
		// the model holds.
		select(profileTable, 2);
		assertEquals(1, imp.getOverlay().size());
		assertEquals(profiler.get(0).profiles.get(2).line, imp.getOverlay().get(0));
	}

	@Test
	public void usedFlagsOfProfilesAndVesiclesChangeTheStatistics() throws Exception {
		open();
		select(guvTable, 0);
		double mean = field(0), guvMean = (Double) guvTable.getValueAt(0, 2);
		// The Used cell goes through ProfileTableModel.setValueAt, which recalculates the vesicle
		// and its set, so both the vesicle's mean in column 2 and the window's raw mean change.
		edt(() -> profileTable.setValueAt(false, 0, 1));
		assertFalse(profiler.get(0).profiles.get(0).isUsed());
		assertNotEquals(guvMean, (Double) guvTable.getValueAt(0, 2), 1e-9);
		assertNotEquals(mean, field(0), 1e-9);

		// Checking the profile again restores the raw mean exactly.
		edt(() -> profileTable.setValueAt(true, 0, 1));
		assertEquals(mean, field(0), 1e-9);
		double sd = field(2);
		// Dropping the second vesicle from the statistics changes the SD field.
		edt(() -> guvTable.setValueAt(false, 1, 1));
		assertNotEquals(sd, field(2), 1e-9);
		// Corrected is the raw mean minus the mean of the control, the vesicle at model index 3.
		assertEquals(field(0) - profiler.get(3).mean[0], field(1), 1e-9);
	}

	@Test
	public void addFitsTheSelectionOfTheOvalToolOrOfDraw() throws Exception {
		open();
		// Sorting last first puts the new vesicle, which has the highest number, at the top.
		sortDescending(guvTable);
		double[] ring = Rings.RINGS[1];
		IJ.setTool("oval");
		// The 50-pixel oval around ring 1 is fitted to the membrane, so the stored oval ends up
		// twice the ring's radius wide, not 50.
		imp.setRoi(new OvalRoi(ring[0] - 25, ring[1] - 25, 50, 50));
		click("Add [a]");
		assertEquals(5, guvTable.getRowCount());
		// the new vesicle's row is selected, first in the sorted table
		assertEquals(0, guvTable.getSelectedRow());
		OvalRoi roi = profiler.get(4).roi;
		assertEquals(ring[0], roi.getXBase() + roi.getFloatWidth() / 2, 1.5);
		assertEquals(2 * ring[2], roi.getFloatWidth(), 3);
		// The new vesicle takes id 5, one past the four that already exist.
		assertEquals(5, profiler.get(4).id);

		// Draw switches to the lasso tool; doWand traces ring 2 from its centre, and an 'a' typed
		// on the canvas adds that selection just as the Add button does.
		click("Draw");
		assertEquals("Lasso/Blow Tool", IJ.getToolName());
		ring = Rings.RINGS[2];
		IJ.doWand(imp, (int) ring[0], (int) ring[1], 20, "Legacy");
		edt(() -> imp.getCanvas().dispatchEvent(new KeyEvent(imp.getCanvas(), KeyEvent.KEY_TYPED,
				System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'a')));
		assertEquals(6, guvTable.getRowCount());
		roi = profiler.get(5).roi;
		assertEquals(2 * ring[2], roi.getFloatWidth(), 3);
	}

	@Test
	public void controlCorrectsTheMeanAndVesiclesAreDeleted() throws Exception {
		open();
		// The set's control starts as the fourth vesicle, at model index 3.
		assertEquals(3, profiler.getControl());
		select(guvTable, 0);
		// The answer thread starts before the menu click because the question dialog blocks that
		// click until it closes.
		answer("Yes");
		menu("Set as control");
		// After Yes, the row count drops to three and the selected first vesicle becomes the
		// control at index 0.
		Rings.waitFor(() -> guvTable.getRowCount() == 3, 20);
		assertEquals(0, profiler.getControl());
		assertEquals(field(0) - profiler.get(0).mean[0], field(1), 1e-9);

		select(guvTable, 1);
		// Deleting a vesicle that is not the control leaves the control index at 0.
		menu("Delete selected");
		assertEquals(2, guvTable.getRowCount());
		assertEquals(0, profiler.getControl());
		// without a selected row the set is left without a control
		edt(guvTable::clearSelection);
		// After No, with nothing selected, the set has no control, so Corrected equals the raw
		// mean.
		answer("No");
		menu("Set as control");
		assertEquals(-1, profiler.getControl());
		assertEquals(field(0), field(1), 1e-9);
		// Delete all empties the table and the overlay and sets both means to zero.
		menu("Delete all");
		assertEquals(0, guvTable.getRowCount());
		assertEquals(0, imp.getOverlay().size());
		assertEquals(0, field(0), 0);
		assertEquals(0, field(1), 0);
	}

	@Test
	public void aClickWithThePointToolMovesTheSelectedProfileAfterClearAndSetInSortedTables() throws Exception {
		open();
		// Clear empties the window, and Set builds the vesicles again in the background.
		click("Clear");
		clickInBackground("Set");
		sortDescending(guvTable);
		sortDescending(profileTable);
		// the first vesicle and its first profile, last in the sorted tables
		select(guvTable, 3);
		select(profileTable, GUV.nProfiles - 1);
		Profile p = profiler.get(0).profiles.get(0);
		double before = p.intensity[0];
		IJ.setTool("point");
		// A point selection at 60,75 and a point-tool click at the same place move the end of the
		// selected profile's line there.
		imp.setRoi(new PointRoi(60, 75));
		edt(() -> imp.getCanvas().dispatchEvent(new MouseEvent(imp.getCanvas(), MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 60, 75, 1, false)));
		Line line = profiler.get(0).profiles.get(0).line;
		assertEquals(60, line.x2d, 1);
		assertEquals(75, line.y2d, 1);
		// the line ends inside the ring, so the profile no longer crosses the membrane
		assertTrue(p.intensity[0] < before);
		// The moved line keeps the property that ties it to vesicle 1.
		assertEquals("1", line.getProperty("GUV-id"));
	}

	@Test
	public void changingChannelUpdatesBothTablesAndTheTransmittedOneShowsNoRows() throws Exception {
		open();
		select(guvTable, 0);
		double intensity = (Double) profileTable.getValueAt(0, 2);
		// Switching to channel 2 refreshes both tables; the test expects raw means near 800 and
		// each profile 100 lower than on channel 1.
		imp.setC(2);
		// the refreshed vesicle table drops its selection: the user selects the vesicle again
		Rings.waitFor(() -> Math.abs(field(0) - 800) < 5, 20);
		select(guvTable, 0);
		assertEquals(intensity - 100, (Double) profileTable.getValueAt(0, 2), 2);
		assertEquals(800, (Double) guvTable.getValueAt(0, 2), 5);

		// With channel 2 marked transmitted, Clear and Set show no rows while that channel is
		// shown, and going back to channel 1 brings the four vesicles back.
		imp.setProp("transmitted", "2");
		click("Clear");
		assertEquals(0, guvTable.getRowCount());
		clickInBackground("Set");
		assertEquals(0, guvTable.getRowCount());
		imp.setC(1);
		Rings.waitFor(() -> guvTable.getRowCount() == 4, 20);
	}

	@Test
	public void savedResultsComeBackAfterClearAndSet() throws Exception {
		open();
		select(guvTable, 0);
		// One profile of the first vesicle is unchecked and the second vesicle is deleted, so the
		// save has a state to restore.
		edt(() -> profileTable.setValueAt(false, 1, 1));
		select(guvTable, 1);
		menu("Delete selected");
		double mean = field(0);
		// Save writes one csv per channel; channel 1's file holds a header and one row for each of
		// the two vesicles left besides the control.
		clickInBackground("Save results");
		assertTrue(Files.exists(dir.resolve("rings_C1.csv")));
		assertTrue(Files.exists(dir.resolve("rings_C2.csv")));
		assertEquals(3, Files.readAllLines(dir.resolve("rings_C1.csv")).size());

		click("Clear");
		assertEquals("", Rings.find(dialog, JTextField.class).get(0).getText());
		assertEquals(0, guvTable.getRowCount());
		// Set restores the saved state rather than rebuilding from the masks: ids skip the deleted
		// 2, the control sits at index 2, and the unused flag and raw mean come back.
		clickInBackground("Set");
		assertEquals(3, guvTable.getRowCount());
		assertEquals(3, profiler.get(1).id);
		assertEquals(2, profiler.getControl());
		assertFalse(profiler.get(0).profiles.get(1).isUsed());
		assertEquals(mean, field(0), 1e-9);
	}

	@Test
	public void closingTheImageClearsAndExitKeepsThePreferences() throws Exception {
		open();
		// Closing the image empties the table and the file name field.
		imp.close();
		Rings.waitFor(() -> guvTable.getRowCount() == 0, 20);
		assertEquals("", Rings.find(dialog, JTextField.class).get(0).getText());

		// The first item of the second menu keeps the window on top.
		dialog.getJMenuBar().getMenu(1).getItem(0).doClick();
		assertTrue(dialog.isAlwaysOnTop());

		// The first spinner is set to 12 profiles, and the first item of the first menu then
		// closes the window, which stores that count in the preferences.
		edt(() -> Rings.find(dialog, JSpinner.class).get(0).setValue(12));
		edt(() -> dialog.getJMenuBar().getMenu(0).getItem(0).doClick());
		assertFalse(dialog.isDisplayable());
		// Resetting the static count before reading shows that the 12 comes from the preferences;
		// the last two lines put the default back for later tests.
		GUV.nProfiles = GUV.NPROFILES;
		GUV.readPreferences();
		assertEquals(12, GUV.nProfiles);
		assertEquals(12, (int) Prefs.get(GUV.PREF_NPROFILES, 0));
		GUV.nProfiles = GUV.NPROFILES;
		GUV.savePreferences();
	}
}
