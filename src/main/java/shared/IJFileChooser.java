package shared;

import ij.IJ;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Image;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * An extended JFileChooser that applies ImageJ's icon to the dialog.
 *
 */
public class IJFileChooser extends JFileChooser {
	/**
	 * Modified createDialog method forcing the dialog to use ImageJ's icon.
	 */	
	@Override
	protected JDialog createDialog(Component parent) throws HeadlessException{
 	    // The icon comes from the running ImageJ instance. The dialog keeps its default icon when
 	    // ImageJ has none.
 	    JDialog dialog = super.createDialog(parent);
 	    Image icon = IJ.getInstance().getIconImage();
	      if(icon!=null) { 
		      dialog.setIconImage(icon);
		  }
 	    return dialog;
	}
	
	/**
	 * Open a "select directory" FileChooser at the user home position.
	 * @return The selected directory.
	 */
	public static Path getDirectory() {
		return getDirectory("Select a directory...", new File(System.getProperty("user.home")), null);
	}
	
	/**
	 * Opens a "select directory" FileChooser at the user home position with a specified title.
	 * @param title The FileChooser's title.
	 * @return The selected directory.
	 */
	public static Path getDirectory(String title) {
		return getDirectory(title, new File(System.getProperty("user.home")), null);
	}
	
	/**
	 * Opens a "select directory" FileChooser at an initial position.
	 * @return The selected directory.
	 */
	public static Path getDirectory(File initial) {
		return getDirectory("Select a directory...", initial, null);
	}
	
	/**
	 * Open a "select directory" FileChooser at an initial position with a specified title.
	 * @return The selected directory.
	 */
	public static Path getDirectory(String title, File initial) {
		return getDirectory(title, initial, null);
	}
	
	/**
	 * Open a "select directory" FileChooser with an optional accessory component.
	 * @param title The FileChooser's title.
	 * @param initial The initial position.
	 * @param accessory An accessory component (e.g. for a preview panel) or null if none is to be used.
	 * @return The selected directory or null if the "Cancelled" button was pressed.
	 */
	public static Path getDirectory(String title, File initial, JComponent accessory) {
		// Directories only and a single selection, so getSelectedFile yields exactly one
		// directory.
		IJFileChooser fc = new IJFileChooser();
		fc.setDialogTitle(title);
		fc.setCurrentDirectory(initial);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		if(accessory != null) fc.setAccessory(accessory);
			
		// A null parent means the dialog is not tied to any window.
		int value = fc.showOpenDialog(null);
		
		// Any result other than approve, such as cancel or an error, gives null.
		if (value == JFileChooser.APPROVE_OPTION)			
			return fc.getSelectedFile().toPath();
			
		else return null;
	}
	
	/**
	 * Opens a "select a file" FileChooser.
	 * @param title The FileChooser's title.
	 * @param initial The initial position.
	 * @param extensions The valid file extensions.
	 * @param description The description for files with extensions noted above.
	 * @return The selected path or null if none was selected. 
	 */
	public static Path getFile(String title, File initial, String description, String... extensions) {
		IJFileChooser fc = new IJFileChooser();
		fc.setDialogTitle(title);
		fc.setCurrentDirectory(initial);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Only files whose extension matches one of the given extensions are listed under the
		// description.
		fc.setFileFilter(new FileNameExtensionFilter(description, extensions));
	
		int value = fc.showOpenDialog(null);
		if (value == JFileChooser.APPROVE_OPTION) 			
			return fc.getSelectedFile().toPath();
		else 
			return null;
	}
	
	/**
	 * Opens a "select a file name" FileChooser.
	 * @param initial The initial position.
	 * @return The selected file name or null if "Cancel" was pushed.
	 */
	public static File saveFile(File initial) {
		return saveFile("Select a file name", initial, null, null);
	}
	
	/**
	 * Opens a "select a file name" FileChooser.
	 * @param initial The initial position.
	 * @return The selected file name or null if "Cancel" was pushed.
	 */
	public static File saveFile(File initial, String description, String[] extensions) {
		return saveFile("Select a file name", initial, description, extensions);
	}
	
	/**
	 * Opens a "select a filename" FileChooser with an optional file filter.
	 * @param title The FileChooser's title.
	 * @param initial The initial position.
	 * @param description The description of the file filter or null if none is to be used.
	 * @param extensions The valid file extensions or null if none are to be used.
	 * @return The selected file name or null if "Cancel" was pushed.
	 */
	public static File saveFile(String title, File initial, String description, String[] extensions) {
		IJFileChooser fc = new IJFileChooser();
		fc.setDialogTitle(title);
		
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		
		// An existing directory opens the chooser inside it. Anything else, including a file that
		// does not exist yet, is preselected, which proposes both its folder and its name.
		if(initial.isDirectory()) 
			fc.setCurrentDirectory(initial);
		else
			fc.setSelectedFile(initial);
		
		// A filter is installed only when a description and at least one extension are given.
		// Otherwise all files are listed.
		if(description != null && extensions != null && extensions.length > 0) 
			fc.setFileFilter(new FileNameExtensionFilter(description, extensions));
		
		int value = fc.showSaveDialog(null);
		if (value == JFileChooser.APPROVE_OPTION) {	
			File f = fc.getSelectedFile();
			// Null is also returned when the chosen folder is not writable, which callers cannot
			// tell apart from Cancel.
			if(f.getParentFile().canWrite())
				return f;
			else
				return null;
		}		
		else
			return null;
	}	
}
