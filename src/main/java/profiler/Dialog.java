/*
 * Swing window that drives a Profiler over one ImageJ image: the user sets an image, draws or
 * ovals a ROI, adds it as a vesicle, inspects its profiles, re-measures and saves. The profiler
 * owns the image, the vesicle list and both table models, and the dialog fires table change events
 * after each profiler call that changes them. Selecting a vesicle row loads its profiles into the
 * profile table and the display, and selecting a profile row displays that one profile. The
 * profiler pushes mean, corrected and SD values back through property change events. The key and
 * mouse adapters sit on the current image's canvas and are detached before the image is switched,
 * cleared or the dialog quits.
 */
package profiler;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.io.FileInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import shared.GUV;
import shared.GUVReader;
import shared.IJFrame;

/**
 * Listens to every ImagePlus in ImageJ to follow the active image, and to the profiler for
 * statistics.
 */
public class Dialog extends IJFrame implements ImageListener, PropertyChangeListener {
	
	/**
	 * Its fields imp and list are read directly, and the two table models are taken from it so the
	 * tables show its data.
	 */
	private final Profiler profiler;
	
	/**
	 * Kept as fields so the very same instances can later be removed from the canvas they were
	 * added to.
	 */
	private final KeyAdapter keyAdapter;
	private final MouseAdapter mouseAdapter;
        
	private final JTextField imageField;
	private final JCheckBox displayOutlines;
        
	private final JTable guvTable;
	private final JTable profileTable;

	/**
	 * Shared with the profiler, so a row only repaints once the dialog fires a change event after
	 * a profiler call.
	 */
	private final GUVTableModel guvTableModel;
	private final ProfileTableModel profileTableModel;
        
	/**
	 * Filled only by propertyChange.
	 */
	private final JFormattedTextField meanField;
	private final JFormattedTextField corrField;
	private final JFormattedTextField sdField;
        
	/**
	 * Shared by the control row in the vesicle table and the corrected field, tying the two
	 * together visually.
	 */
	private final Border highlight = BorderFactory.createLineBorder(Color.MAGENTA, 1);
        
	public Dialog(final Profiler profiler, String title, String version) {
		super(title, version);
		
		this.profiler = profiler;
		profiler.addListener(this);
		// Preferences, including the spinner values, are saved when the inherited imageJ window
		// closes, not only on quit.
		imageJ.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				GUV.savePreferences();
			}
		});
		
		// Static registration, so open, close and update events arrive for every image, not just
		// the active one; quit removes it again.
		ImagePlus.addImageListener(this);
		
		keyAdapter = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent event) {
				// Only lowercase 'a' typed over the canvas acts as the Add button.
				if (event.getKeyChar() == 'a') add();
			}
		};
		
		// Acts only when a profile row is selected and the point tool is active. Both view rows are
		// converted to model indices, and both tables' rows are refreshed before the profile is
		// redrawn.
		mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event)
			{
				int pIndex = profileTable.getSelectedRow();
				if (pIndex <= -1) return;
				if (IJ.getToolName().equals("point")) { // point selection - adjust the line
					pIndex = profileTable.convertRowIndexToModel(pIndex);
					int gIndex = guvTable.convertRowIndexToModel(guvTable.getSelectedRow());
					profiler.adjustLine(gIndex, pIndex);
					// Both rows are refreshed because adjustLine can change values shown in the
					// vesicle row as well as the profile row.
					profileTableModel.fireTableRowsUpdated(pIndex, pIndex); 
					guvTableModel.fireTableRowsUpdated(gIndex, gIndex); 
					profiler.displayProfile(gIndex, pIndex); 
				}	
			}
		};
		
		JPanel cp = new JPanel(new GridBagLayout());
		setContentPane(cp);
		cp.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		
		// One constraints object is reused throughout; constraintReset restores width, fill and
		// anchor but leaves gridx and gridy, so each section sets them itself.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 0;
		c.weighty = 0;
		c.gridx = 0;
		c.gridy = 0;
		
		JLabel imageLabel = new JLabel("Image");
		imageLabel.setBorder(new EmptyBorder(0, 0, 0, 10));
		Font bold = imageLabel.getFont().deriveFont(Font.BOLD);
		imageLabel.setFont(bold);
		cp.add(imageLabel, c); c.gridx++;
		
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		imageField = new JTextField("");
		imageField.setColumns(15);
		cp.add(imageField, c); constraintReset(c);
		
		c.gridx = 1; c.gridy++;
		c.gridwidth = 2;
		JPanel imageButtonPanel = new JPanel(new GridLayout(1, 4));
		
		JButton setImageButton = new JButton("Set");
		setImageButton.setToolTipText("Sets the current image active");
		// Takes whatever image ImageJ reports as current.
		setImageButton.addActionListener(e -> setImage(IJ.getImage()));
		imageButtonPanel.add(setImageButton);
		
		JButton drawButton = new JButton("Draw");
		drawButton.setToolTipText("Activates the Blow/Lasso tool");
		drawButton.addActionListener(e -> {
			// If the toolbar has no tool of that name, the command of that name is run instead.
			if (!IJ.setTool("Lasso/Blow Tool")) IJ.run("Blow/Lasso Tool"); 
		});
		imageButtonPanel.add(drawButton);
		
		JButton addButton = new JButton("Add [a]");
		addButton.setToolTipText("Click to add a new ROI or type \"a\" while the mouse is over the image");
		addButton.addActionListener(e -> add());
		imageButtonPanel.add(addButton); 
		
		JButton clearButton = new JButton("Clear");
		clearButton.setToolTipText("Deletes all results and inactivates the current image");
		// Selections are cleared first, so the selection listeners see index -1 before the data
		// goes. The canvas listeners are removed before reset() while profiler.imp still refers to
		// the old image.
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				profileTable.getSelectionModel().clearSelection();
				guvTable.getSelectionModel().clearSelection();
				if (profiler.imp != null) {
					profiler.imp.getCanvas().removeKeyListener(keyAdapter);
					profiler.imp.getCanvas().removeMouseListener(mouseAdapter);
				}
				profiler.reset(false);
				imageField.setText("");
				guvTableModel.reset();
				profileTableModel.fireTableDataChanged();
			}});
		imageButtonPanel.add(clearButton);
		
		cp.add(imageButtonPanel, c); constraintReset(c);
		
		
		// --- Parameters ---

		c.gridx = 1; c.gridy++;
		c.gridwidth = 2;
		JPanel parameterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		
		parameterPanel.add(new JLabel("Profiles"));
		// Allowed range is 4 to 30 profiles; the value goes straight into the static GUV setting
		// and nothing is recomputed here.
		SpinnerNumberModel profileSpinnerModel = new SpinnerNumberModel(GUV.nProfiles, 4, 30, 1);
		JSpinner profileSpinner = new JSpinner(profileSpinnerModel);
		profileSpinner.addChangeListener(e -> GUV.nProfiles = (Integer)profileSpinnerModel.getNumber());
		parameterPanel.add(profileSpinner);
		parameterPanel.add(Box.createHorizontalStrut(5));
		
		parameterPanel.add(new JLabel("Extend by"));
		// Extension ranges from 3 to 20 µm in steps of 1, stored in the static GUV setting.
		SpinnerNumberModel extSpinnerModel = new SpinnerNumberModel(GUV.profileExt, 3, 20, 1);
		JSpinner extSpinner = new JSpinner(extSpinnerModel);
		extSpinner.addChangeListener(e -> GUV.profileExt = (Integer)extSpinnerModel.getNumber());
		parameterPanel.add(extSpinner);
		parameterPanel.add(new JLabel("µm"));
		parameterPanel.add(Box.createHorizontalStrut(5));
		
		displayOutlines = new JCheckBox("Display outlines", true);
		// Only SELECTED and DESELECTED map to a call; the checkbox state is also read when
		// vesicles are added or displayed.
		displayOutlines.addItemListener((ItemEvent event) -> {
			int change = event.getStateChange();
			if (change == ItemEvent.SELECTED) profiler.displayOutlines(true); 
			else if (change == ItemEvent.DESELECTED) profiler.displayOutlines(false); 
		});
		parameterPanel.add(displayOutlines);
		
		cp.add(parameterPanel, c); constraintReset(c);

		
		//--- Tables ---
		
		c.gridx = 0; c.gridy++;
		cp.add(Box.createVerticalStrut(25));
		
		c.gridx = 0; c.gridy++;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		JPanel tableTitlePanel = new JPanel(new GridLayout(1, 2));
		JLabel vesicleLabel = new JLabel("Vesicles");
		vesicleLabel.setFont(bold);
		tableTitlePanel.add(vesicleLabel , c);
		JLabel profileLabel = new JLabel("Profiles");
		profileLabel.setFont(bold);
		tableTitlePanel.add(profileLabel);
		cp.add(tableTitlePanel , c); constraintReset(c);
		
		c.gridx = 0; c.gridy++;
		c.gridwidth = 3;
		JPanel tablePanel = new JPanel();
		
		guvTableModel = profiler.guvTableModel;
		// The model index is compared with the control, so the border stays on the control after
		// sorting; if the control is model row 2 and sorting puts it first, view row 0 gets the
		// magenta border.
		guvTable = new JTable(guvTableModel) {
			private final Border empty = BorderFactory.createEmptyBorder();
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		    	JComponent c = (JComponent)super.prepareRenderer(renderer, row, column);   
		    	if (convertRowIndexToModel(row) == profiler.getControl()) c.setBorder(highlight);
		    	else c.setBorder(empty);
		    	return c;
		    }
		};
		guvTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Events are handled only once the selection has settled; with no selection, -1 is passed
		// on unchanged to both setGUV and displayProfiles.
		guvTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				if (event.getValueIsAdjusting()) return;
				int index = guvTable.getSelectedRow();
				if (index < 0) profileTable.clearSelection(); // <0 cannot be converted
				else index = guvTable.convertRowIndexToModel(index);
				profileTableModel.setGUV(index);
				profiler.displayProfiles(index, displayOutlines.isSelected());
			}});
		// Rows are 4 pixels taller with 2 more pixels of margin; the profile table reuses both
		// values so the two tables look alike.
		int rowHeight = guvTable.getRowHeight() + 4;
		int rowMargin = guvTable.getRowMargin() + 2;
		guvTable.setRowHeight(rowHeight);
		guvTable.setRowMargin(rowMargin);
		guvTable.setShowGrid(false);
		// With sorting on, view and model indices differ, which is why every row index is
		// converted before it reaches the profiler.
		guvTable.setAutoCreateRowSorter(true);
		guvTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN); 
		
		HeaderRenderer vesicleHeaderRenderer = new HeaderRenderer(guvTable, SwingConstants.CENTER);
		DoubleRenderer doubleRenderer = new DoubleRenderer();
		// Each column gets a fixed width; columns 2 and 3 are numeric and use the one-decimal
		// renderer.
		for (int i = 0; i < guvTableModel.getColumnCount(); i++) {
			TableColumn column = guvTable.getColumn(guvTableModel.getColumnName(i));
			column.setHeaderRenderer(vesicleHeaderRenderer);
			switch(i) {
				case 0: columnWidth(column, 30); break;
				case 1: columnWidth(column, 45); break;
				case 2: case 3: columnWidth(column, 80); column.setCellRenderer(doubleRenderer); break;
			}
		}

		JPopupMenu popup = new JPopupMenu();
		JMenuItem deleteSelected = new JMenuItem("Delete selected");
		// The row is converted before deletion; clearing the selection first sends -1 to the
		// selection listener, then the data change repaints the table.
		deleteSelected.addActionListener(e -> {
			int index = guvTable.getSelectedRow();
			if (index > -1) {
				profiler.delete(guvTable.convertRowIndexToModel(index));
				guvTable.getSelectionModel().clearSelection();
				guvTableModel.fireTableDataChanged();
			}});
		popup.add(deleteSelected);
		JMenuItem deleteAll = new JMenuItem("Delete all");
		deleteAll.addActionListener(e -> {
			profiler.deleteAll();
			guvTableModel.fireTableDataChanged();
			});
		popup.add(deleteAll);
		JMenuItem setAsControl = new JMenuItem("Set as control");
		// The previous control is read first, so it can still be offered for deletion once the new
		// control is set.
		setAsControl.addActionListener(e -> {
			int previous = profiler.getControl();
			// Without a selected row, -1 leaves the set without a control.
			int index = guvTable.getSelectedRow() < 0 ? -1 : guvTable.convertRowIndexToModel(guvTable.getSelectedRow());
			profiler.setAsControl(index);
			guvTableModel.fireTableDataChanged();
			if (previous >= 0) {
				Object[] options = {"Yes", "No"};
				int value = JOptionPane.showOptionDialog(this, "Delete the previous control?", 
						title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				if (value == JOptionPane.YES_OPTION) {
					profiler.delete(previous); 
					guvTableModel.fireTableDataChanged();
				}
			}
			// Redraws the highlight borders, which depend on the control index and not on table
			// data.
			guvTable.repaint(); 
		});
		popup.add(setAsControl);
		guvTable.setComponentPopupMenu(popup);
		
		// Both tables get a viewport 250 pixels high; the width follows each table's columns.
		Dimension tableSize = new Dimension(guvTable.getPreferredSize().width, 250);
		guvTable.setMinimumSize(tableSize);
		guvTable.setPreferredScrollableViewportSize(tableSize);
		JScrollPane guvTableScroll = new JScrollPane(guvTable);
		guvTableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tablePanel.add(guvTableScroll); 
		
		
		profileTableModel = profiler.profileTableModel;
		profileTable = new JTable(profileTableModel);
		profileTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		profileTable.setRowHeight(rowHeight);
		profileTable.setRowMargin(rowMargin);
		profileTable.setShowGrid(false);
		profileTable.setAutoCreateRowSorter(true);
		profileTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN); 
		// The profile row is converted to a model index, and the vesicle it belongs to is taken
		// from the vesicle table's selection.
		profileTable.getSelectionModel().addListSelectionListener(event -> {
			if (event.getValueIsAdjusting()) return;
			int profile = profileTable.getSelectedRow();
			if (profile < 0) profileTable.clearSelection();
			else {
				profile = profileTable.convertRowIndexToModel(profile);
				int index = guvTable.convertRowIndexToModel(guvTable.getSelectedRow());
				profiler.displayProfile(index, profile);
			}
		});
		
		HeaderRenderer profileHeaderRenderer = new HeaderRenderer(profileTable, SwingConstants.CENTER);
		for (int i = 0; i < profileTableModel.getColumnCount(); i++) {
			TableColumn column = profileTable.getColumn(profileTableModel.getColumnName(i));
			column.setHeaderRenderer(profileHeaderRenderer);
			switch(i) {
				case 0: columnWidth(column, 30); break;
				case 1: columnWidth(column, 45); break;
				case 2: columnWidth(column, 80); column.setCellRenderer(doubleRenderer); break;
				case 3: columnWidth(column, 80); break;
			}
		}
		
		tableSize.width = profileTable.getPreferredSize().width;
		profileTable.setMinimumSize(tableSize);
		profileTable.setPreferredScrollableViewportSize(tableSize);
		JScrollPane profileTableScroll = new JScrollPane(profileTable);
		profileTableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tablePanel.add(profileTableScroll); 
		
		cp.add(tablePanel, c); constraintReset(c);
		
		c.gridx = 0; c.gridy++;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// Two rows of four cells: bold labels with an empty cell above the value fields and the
		// Re-Measure button.
		JPanel statsPanel = new JPanel(new GridLayout(2, 4, 3, 0));
		
		JLabel mean = new JLabel("Mean raw");
		mean.setFont(bold);
		statsPanel.add(mean);
		JLabel corr = new JLabel("Corrected");
		corr.setFont(bold);
		statsPanel.add(corr);
		JLabel sd = new JLabel(" +/-SD");
		sd.setFont(bold);
		statsPanel.add(sd);
		statsPanel.add(new JLabel("")); 
		
		// One decimal place without grouping, so 1234.56 shows as "1234.6" and 0 as "0.0".
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(false);
		int cols = 8;
		meanField = new JFormattedTextField(nf);
		meanField.setValue(0.0);
		meanField.setColumns(cols);
		meanField.setHorizontalAlignment(JFormattedTextField.RIGHT);
		statsPanel.add(meanField);
		corrField = new JFormattedTextField(nf);
		corrField.setValue(0.0);
		corrField.setColumns(cols);
		corrField.setHorizontalAlignment(JFormattedTextField.RIGHT);
		corrField.setBorder(highlight);
		statsPanel.add(corrField);
		sdField = new JFormattedTextField(nf);
		sdField.setValue(0.0);
		sdField.setColumns(cols);
		sdField.setHorizontalAlignment(JFormattedTextField.RIGHT);
		statsPanel.add(sdField);

		JButton reMeasureButton = new JButton("Re-Measure");
		// The image listener is removed while measureAll runs so imageUpdated does not reach
		// updatePosition meanwhile; done() runs on the event thread, adds it back and refreshes
		// both tables.
		reMeasureButton.addActionListener(e -> {
			ImagePlus.removeImageListener(this);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			SwingWorker<Void, Void> worker = new SwingWorker<>() {
				@Override
					protected Void doInBackground() {
						profiler.measureAll();
						return null;
					};
				@Override
					public void done() {
						ImagePlus.addImageListener(Dialog.this);
						profileTableModel.fireTableDataChanged();
						guvTableModel.fireTableDataChanged();
						setCursor(Cursor.getDefaultCursor());
					};
			};
			worker.execute();
		});
		reMeasureButton.setToolTipText("Required if the image has been modified since running the batch plugin");
		statsPanel.add(reMeasureButton);
		
		Dimension d = new Dimension(statsPanel.getPreferredSize().width, statsPanel.getPreferredSize().height);
		statsPanel.setMaximumSize(d);
		cp.add(statsPanel, c); constraintReset(c);
		
		
		// --- Write buttons ---
		
		c.gridx = 0; c.gridy++;
		cp.add(Box.createVerticalStrut(6), c);
		
		c.gridy++;
		c.gridwidth = 2;
		JButton writeButton = new JButton("Save results");
		// Needs both an image and a vesicle list. The ROI set is written as a zip named after the
		// image's short title in the image's original directory, so an image "cells.tif" gives
		// "cells.zip" beside it.
		writeButton.addActionListener(e -> {
			if (profiler.imp == null || profiler.list == null) return;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			SwingWorker<Void, Void> worker = new SwingWorker<>() {
				@Override
					protected Void doInBackground() {
						ImagePlus imp = profiler.imp;
						FileInfo info = imp.getOriginalFileInfo();
						// Without original file info there is no directory, so nothing is written.
						if (info == null) return null;
						Path dir = Paths.get(info.directory);
						Path zip = dir.resolve(imp.getShortTitle()+".zip");
						// If deleting the old zip fails, the error is shown on the event thread
						// but saving still goes on.
						if (Files.exists(zip)) { // try deleting old zip if present without backup
							try {Files.delete(zip);} 
							catch (IOException ex) {SwingUtilities.invokeLater(() -> 
								JOptionPane.showMessageDialog(null, "Could not save ZIP file.", title, JOptionPane.ERROR_MESSAGE));}
						}
						GUVReader.saveRoiSet(profiler.list, zip.toString());
						GUVReader.write(profiler.imp, dir, profiler.list, null);
						return null;
					};
				@Override
					public void done() {
						setCursor(Cursor.getDefaultCursor());
					};
			};
			worker.execute();
		});
		cp.add(writeButton, c);
		
		
		// Packed to its preferred size, fixed, then centred: a 600-pixel-wide window on a
		// 1920-pixel screen gets x = 660.
		pack();
		setResizable(false);
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
	}
	
	
	/**********************************************************************************
	 * ImageListener etc.
	 **********************************************************************************/
	
	public void imageOpened(ImagePlus imp) {
		// Only the first image opened while none is set becomes active automatically; later images
		// need the Set button.
		if (profiler.imp == null) setImage(imp);
	}
	
	public void imageClosed(ImagePlus imp) {
		// Only closing the active image clears the field, the profiler and the vesicle table.
		if (imp == profiler.imp) {
			imageField.setText("");
			profiler.reset(false);
			guvTableModel.reset();
		}
	}
	
	public void imageUpdated(ImagePlus imp) {
		// While the image loads it has no list yet; setImage() ends by updating the position.
		if (imp != profiler.imp || profiler.list == null) return;
		// Passes the image's current channel, slice and frame to the profiler.
		profiler.updatePosition(imp.getC(), imp.getZ(), imp.getT());
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Property names other than these three are ignored.
		String name = evt.getPropertyName();
		Object value = evt.getNewValue();
		switch(name) {
			case "mean": meanField.setValue(value); break;
			case "corrected": corrField.setValue(value); break;
			case "SD": sdField.setValue(value); break;
		}
	}
	
	
	/**********************************************************************************
	 * shared.IJFrame methods
	 **********************************************************************************/
	
	@Override
	protected void displayAbout() {
		Image icon = Toolkit.getDefaultToolkit().getImage(Dialog.class.getResource("/biooptics.png"));
		JOptionPane.showMessageDialog(this, "© 2021-2022 Example Imaging Facility\n\nVersion " + version, 
				title, JOptionPane.INFORMATION_MESSAGE, new ImageIcon(icon));
	}
	
	@Override
	protected void quit() {
		// The overlay is cleared and the canvas adapters are removed before the profiler is reset,
		// while imp still refers to the image.
		if (profiler.imp != null) {
			if (profiler.imp.getOverlay() != null) profiler.imp.getOverlay().clear();
			profiler.imp.getCanvas().removeKeyListener(keyAdapter);
			profiler.imp.getCanvas().removeMouseListener(mouseAdapter);
			profiler.reset(true);
		}
		// Unregisters the static listener so the closed dialog stops receiving image events.
		ImagePlus.removeImageListener(this);
		GUV.savePreferences();
		super.quit();
	}
	
	
	/**********************************************************************************
	 * Action methods
	 **********************************************************************************/
	
	private void add() {
		// Three preconditions, each with its own warning: an active image, the Lasso/Blow or oval
		// tool, and a selection on the image.
		if (profiler.imp == null) {
			JOptionPane.showMessageDialog(this, "No image set.", title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		String tool = IJ.getToolName();
		if (   !tool.equals("Lasso/Blow Tool")
			&& !tool.equals("oval") )
		{
			JOptionPane.showMessageDialog(this, 
					"Activate drawing mode with 'Draw', or draw an oval ROI.", title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (profiler.imp.getRoi() == null) {
			JOptionPane.showMessageDialog(this, "No selection.", title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Index -1 means nothing was added. Selecting the new row, at its place in the sorted view,
		// fires the selection listener, which displays its profiles.
		int index = profiler.add(displayOutlines.isSelected());
		if (index > -1) {
			guvTableModel.fireTableDataChanged();
			// The profiler returns a model index; it is converted to the view row because the
			// table may be sorted.
			index = guvTable.convertRowIndexToView(index);
			guvTable.setRowSelectionInterval(index, index); // fires new selection event
			guvTable.scrollRectToVisible(guvTable.getCellRect(index, 0, true)); // scrolls to cell
		}
	}
	
	/**
	 * Equal minimum, preferred and maximum widths pin the column at that width.
	 */
	private void columnWidth(TableColumn column, int columnWidth) {
		column.setMinWidth(columnWidth);
		column.setPreferredWidth(columnWidth);
		column.setMaxWidth(columnWidth);
	}
	
	/**
	 * Insets, gridx and gridy are left as they are.
	 */
	private void constraintReset(GridBagConstraints c) {
		c.weightx = 0; c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.LINE_START;
	}
	
	private void setImage(final ImagePlus imp) {
		// Identity check: setting the active image again does nothing, so repeated Set clicks or
		// open events are harmless.
		if (imp == profiler.imp) return; // if already set and received again
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The old image is detached from the adapters and the profiler before the new one is
		// attached.
		if (profiler.imp != null) {
			profiler.imp.getCanvas().removeKeyListener(keyAdapter);
			profiler.imp.getCanvas().removeMouseListener(mouseAdapter);
			profiler.reset(false);
			guvTableModel.reset();
		}
		imp.getCanvas().addKeyListener(keyAdapter);
		imp.getCanvas().addMouseListener(mouseAdapter);
		// Loading runs off the event thread; the title is shown and the cursor restored only once
		// it has finished.
		SwingWorker<Void, Void> worker = new SwingWorker<>() {
			@Override
				protected Void doInBackground() {
					profiler.setImage(imp, displayOutlines.isSelected());
					return null;
				};
			@Override
				public void done() {
					imageField.setText(imp.getTitle());
					setCursor(Cursor.getDefaultCursor());
				};
		};
			worker.execute();
	}
}
