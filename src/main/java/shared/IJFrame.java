package shared;

import ij.IJ;
import ij.ImageJ;
import ij.Menus;
import ij.WindowManager;
import ij.plugin.frame.Recorder;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Abstract class modelling an ImageJ frame.
 * 
 * IJFrame registers itself with ImageJ's WindowManager and provides
 * a basic menu bar with File, Options and Help menus.
 *
 */
public abstract class IJFrame extends JFrame{
	protected ImageJ imageJ;
	protected JMenuBar menuBar;
	protected String title, version;
	
	/**
	 * Creates a new IJFrame.
	 * @param title The title displayed in the new window's title bar.
	 * @param version The version displayed in the about dialog.
	 */
	public IJFrame(String title, String version){
		this(title);
		this.version = version;
	}
	
	/**
	 * Creates a new IJFrame without a version.
	 * @param title The title displayed in the new window's title bar.
	 */
	public IJFrame(String title){
		this.title = title;
		// Requires a running ImageJ instance, because its icon is read right after.
		this.imageJ = IJ.getInstance();
		
		// Get ImageJ icon and use it
		Image icon = imageJ.getIconImage();
		if(icon!=null) 
			setIconImage(icon);
		
		setTitle(title);
		// center the frame on the screen
		setLocationRelativeTo(null);	
			
		// Window-close requests are routed to windowClosing, so quit() runs and the frame leaves
		// the WindowManager before disposal.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		WindowManager.addWindow(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				if(we.getSource() == IJFrame.this) {
					quit(); 
					// When the macro recorder is on, closing the window is recorded as a "Close"
					// command.
					if(imageJ!=null && Recorder.record)
						Recorder.record("run", "Close");
				}
			}

			@Override
			public void windowActivated(WindowEvent we) {
				// On macOS, activating the frame installs ImageJ's menu bar after a short wait.
				if(imageJ!=null && IJ.isMacintosh()){
					IJ.wait(10);  
					setMenuBar(Menus.getMenuBar());
				}	
				// Both activation and focus make this frame ImageJ's current window.
				WindowManager.setWindow(IJFrame.this);
			}
		});
		
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				WindowManager.setWindow(IJFrame.this);
			}
		});
		
			
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		// Add File menu
		JMenu fileMenu = new JMenu ("File");
		fileMenu.setMnemonic (KeyEvent.VK_F);
		menuBar.add (fileMenu);
		JMenuItem exitItem = new JMenuItem();
		exitItem.setAction(new ActionExit());
		// add tool tip
		exitItem.setToolTipText("Quits the plugin");
		fileMenu.add(exitItem);
		
		// add Options menu
		JMenu optionsMenu = new JMenu ("Options");
		optionsMenu.setMnemonic (KeyEvent.VK_O);
		menuBar.add (optionsMenu);
		JCheckBoxMenuItem onTopItem = new JCheckBoxMenuItem();
		onTopItem.setAction(new ActionOnTop());
		onTopItem.setToolTipText("Keeps the plugin in the desktop foreground");
		optionsMenu.add(onTopItem);
				
		// align the following menu items right
		menuBar.add(Box.createHorizontalGlue()); 
		
		// add Help menu
		JMenu helpMenu = new JMenu ("?");
		helpMenu.setMnemonic (KeyEvent.VK_H);
		menuBar.add (helpMenu);		
		JMenuItem aboutItem = new JMenuItem();
		aboutItem.setAction(new ActionAbout());
		helpMenu.add(aboutItem);
	}
	
	/**
	 * Abstract method to display info dialog. 
	 * Subclasses should override this method to show their about dialog.
	 */
	protected abstract void displayAbout();
	
	protected class ActionAbout extends AbstractAction {
		ActionAbout() {
			super ("About...");
			super.putValue(AbstractAction.ACTION_COMMAND_KEY, "ABOUT_CMD");
			super.putValue(AbstractAction.ACCELERATOR_KEY, 
					KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_DOWN_MASK));
		}
	
		@Override
		public void actionPerformed(ActionEvent evt) {
			displayAbout();
		}
	}
	
	protected class ActionExit extends AbstractAction {
		ActionExit() {
			super ("Exit");
			super.putValue(AbstractAction.ACTION_COMMAND_KEY, "EXIT_CMD");
			super.putValue(AbstractAction.ACCELERATOR_KEY, 
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.ALT_DOWN_MASK));
		}
	
		@Override
		public void actionPerformed(ActionEvent evt) {
			quit();
		}
	}
	
	protected class ActionOnTop extends AbstractAction {
		ActionOnTop() {
			super ("Always on top");
			super.putValue(AbstractAction.ACTION_COMMAND_KEY, "ON_TOP_CMD");
			super.putValue(AbstractAction.ACCELERATOR_KEY, 
					KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.ALT_MASK));			
			// The item starts unchecked, and actionPerformed reads the checkbox state from
			// SELECTED_KEY.
			putValue(AbstractAction.SELECTED_KEY, false);		
		}
	
		@Override
		public void actionPerformed(ActionEvent evt) {
			setAlwaysOnTop((Boolean)getValue(AbstractAction.SELECTED_KEY));
		}
	}
	
	// Returns the menu with the given text, or null if there is none
	protected JMenu getMenu(String menu) {
		JMenu item;
		for (int i=0; i<this.menuBar.getMenuCount(); i++) {
		    item = menuBar.getMenu(i);
		    if(item != null && item.getText().equals(menu)){
		    	return item;
		    }
		}
		return null;
	}
	
	// Terminates the IJFrame
	protected void quit(){
		// Unregistered first so ImageJ no longer lists a disposed window.
		WindowManager.removeWindow(this);		
		this.dispose();
	}
}
