/*
 * IJLogger sends info, warning, error and exception messages to one of five outputs, each a
 * constant of the nested Mode enum. Every public logging method hands the current title and log
 * path to the active constant, which decides where the text ends up. The mode starts as
 * INTERACTIVE and is changed by the setters. File logging only takes effect once the target file
 * exists and is writable, and its path stays stored even after another mode is chosen. Mode also
 * implements MacroOption, so each output has a command name, a label, a description and a
 * parameter class.
 */
package shared;

import ij.IJ;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class IJLogger {
	
	private String title;
	/**
	 * The active output. It is never null, since the constructors and every mode setter assign one
	 * of the enum constants.
	 */
	private Mode mode;
	/**
	 * Set only by a successful setFileLogging call. It is passed to every mode, but only FILE
	 * reads it.
	 */
	private Path logPath;
	
	public IJLogger() {
		this.mode = Mode.INTERACTIVE;
	}
	
	public IJLogger(String title) {
		this();		
		setTitle(title);
	}
	
	public void setImageJLogging() {
		this.mode = Mode.IMAGEJ;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setInteractiveLogging() {
		this.mode = Mode.INTERACTIVE;
	}
	
	public boolean isInteractiveLogging() {
		return this.mode == Mode.INTERACTIVE;
	}
	
	public void setSilentLogging() {
		this.mode = Mode.SILENT;
	}
	
	/**
	 * A missing file is created; an existing one is accepted only if it is writable. On failure,
	 * mode and logPath stay as they were, so the previous output stays in effect. For example, a
	 * path inside a nonexistent directory makes createFile throw, and the method returns false.
	 */
	public boolean setFileLogging(Path path) {
		boolean success;
		
		if(Files.notExists(path)) {
			try {
				Files.createFile(path);
				success = true;
			} catch (IOException e) {
				success = false;
			}
		}
		else {
			success = Files.isWritable(path);
		}
		
		if(success) {
			this.logPath = path;
			this.mode = Mode.FILE;
		}

		return success;
	}

	public void setSystemLogging() {
		this.mode = Mode.SYSTEM;
	}
	
	/**
	 * info and the other logging methods only forward. The active Mode constant chooses between
	 * the log window, a dialog, the file or the console.
	 */
	public void info(String message) {
		this.mode.info(title, message, logPath);
	}
	
	public void warning(String message) {
		this.mode.warning(title, message, logPath);
	}
	
	public void error(String message) {
		this.mode.error(title, message, logPath);
	}
	
	public void error(Exception e) {
		this.mode.error(title, e, logPath);
	}
	
	// Deletes the log file if nothing was written to it
	public void cleanup() {
		// Only the first line is checked: readLine returns null exactly when the file is empty.
		// Any failure here, including in delete, is swallowed.
		if(this.logPath != null && Files.isWritable(logPath)) {
			try (BufferedReader br = new BufferedReader(new FileReader(logPath.toFile()))) {
			   if(br.readLine() == null) {
				   // The reader is closed before the delete, since an open handle can block
				   // deletion on some platforms. The second close by try-with-resources is
				   // harmless.
				   br.close();
				   Files.delete(this.logPath);
			   }
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Each constant overrides the four abstract output methods, and the path argument matters only
	 * to FILE. The constructor arguments feed the MacroOption getters.
	 */
	public enum Mode implements MacroOption<Mode> {
		/**
		 * Displays warnings and errors in dialogs, prints infos to 
		 * ImageJ's log window
		 */		
		INTERACTIVE("interactive", "Interactive", null, "Displays warningsand errors in dialogs, prints infos to ImageJ's log window") {

			// Infos go to ImageJ's log window instead of a dialog, so they never interrupt the
			// user.
			@Override
			void info(String title, String message, Path path) {
				IJ.log(title + " [info] " + message);				
			}

			@Override
			void warning(String title, String message, Path path) {
				// Builds a vertical panel: a bold header one point larger than the default label
				// font, then the message, separated by struts. showMessageDialog is modal and
				// blocks until the user dismisses it.
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));		   
		    
			    Font font = UIManager.getDefaults().getFont("Label.font");
			    font = font.deriveFont(Font.BOLD, font.getSize2D()+1);
			    JLabel header = new JLabel("Warning");
			    header.setFont(font);
			    panel.add(Box.createVerticalStrut(5));
			    panel.add(header, Component.LEFT_ALIGNMENT);
			    panel.add(Box.createVerticalStrut(10));
			    
			    panel.add(new JLabel(message), Component.LEFT_ALIGNMENT); 
			    panel.add(Box.createVerticalStrut(5));
			    JOptionPane.showMessageDialog(null, panel, title, JOptionPane.WARNING_MESSAGE);
			}

			@Override
			void error(String title, String message, Path path) {
				// Same layout as the warning dialog, but with an "Error" header and the error
				// icon.
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));		   
		    
			    Font font = UIManager.getDefaults().getFont("Label.font");
			    font = font.deriveFont(Font.BOLD, font.getSize2D()+1);
			    JLabel header = new JLabel("Error");
			    header.setFont(font);
			    panel.add(Box.createVerticalStrut(5));
			    panel.add(header, Component.LEFT_ALIGNMENT);
			    panel.add(Box.createVerticalStrut(10));
			    
			    panel.add(new JLabel(message), Component.LEFT_ALIGNMENT); 
			    panel.add(Box.createVerticalStrut(5));
			    JOptionPane.showMessageDialog(null, panel, title, JOptionPane.ERROR_MESSAGE);
			}
			
			@Override
			void error(String title, Exception e, Path path) {
				// Shows the exception message, the top stack frame and the full trace in a
				// scrollable text area of 8 rows by 40 columns.
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));		   
		    
			    Font font = UIManager.getDefaults().getFont("Label.font");
			    font = font.deriveFont(Font.BOLD, font.getSize2D()+1);
			    JLabel header = new JLabel("Exception");
			    header.setFont(font);
			    panel.add(Box.createVerticalStrut(5));
			    panel.add(header, Component.LEFT_ALIGNMENT);
			    panel.add(Box.createVerticalStrut(10));
			    
			    panel.add(new JLabel(e.getMessage()), Component.LEFT_ALIGNMENT);
			    panel.add(Box.createVerticalStrut(5));
			    panel.add(new JLabel(e.getStackTrace()[0].toString()), Component.LEFT_ALIGNMENT);
			    panel.add(Box.createVerticalStrut(10));
			    
			    StringWriter stackTraceWriter = new StringWriter();
			    e.printStackTrace(new PrintWriter(stackTraceWriter));
			    JTextArea textArea = new JTextArea(stackTraceWriter.toString(), 8, 40);
			    textArea.setMargin(new Insets(2,2,2,2));
			    JScrollPane scroll = new JScrollPane(textArea);
			    scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
			    panel.add(scroll);
			    			   			    
			    // The two custom buttons replace the yes/no labels, and getValue later returns the
			    // chosen string. Closing the window leaves a different value, so nothing is saved.
			    String[] options = new String[]{"OK", "Save..."}; 
			    JOptionPane optionPane = new JOptionPane(panel, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0]);
			    JDialog dialog = optionPane.createDialog(null, title + " - Error");
			    // Closing the window only disposes the dialog, which also ends the blocking
			    // setVisible call below.
			    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			    dialog.addWindowListener(new WindowAdapter() {
			        public void windowClosing(WindowEvent we) {
			            dialog.dispose();
			        }
			    });
			    // Hides the dialog as soon as a button sets the pane's value, which hands control
			    // back after setVisible.
			    optionPane.addPropertyChangeListener(evt -> {
			      String propertyName = evt.getPropertyName();
			      if(dialog.isVisible() && evt.getSource() == optionPane  && propertyName.equals(JOptionPane.VALUE_PROPERTY)) 		              
		    	    dialog.setVisible(false);		    	  		    	  
			    });
			    
			    dialog.setResizable(true);
			    dialog.pack();
			    // createDialog returns a modal dialog, so this call blocks and the code below runs
			    // only after a button press or a close.
			    dialog.setVisible(true);
			    
			    if("Save...".equals(optionPane.getValue())){
			    	// Proposes the title plus ".txt" in ImageJ's current directory, or in the working
			    	// directory before ImageJ has one, as the save location.
			    	Path save = Paths.get(Objects.toString(IJ.getDirectory("current"), ""), title + ".txt");
					// saveFile returns null on cancel, or when the chosen file's parent directory
					// is not writable; in both cases nothing is written.
					File f = IJFileChooser.saveFile(title, save.toFile(), "Text files", new String[]{"txt", "log"});
					if(f != null) {
						int value = JOptionPane.YES_OPTION;
						// ask before overwriting an existing file
						if(f.exists())
							value = JOptionPane.showConfirmDialog(null, f.getName() + " exists. Overwrite?", title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (value == JOptionPane.YES_OPTION){
							// The saved text holds a header with the title, message and top frame,
							// then a blank line, then the full trace captured earlier for the text
							// area.
							StringBuilder sb = new StringBuilder();  
							sb.append("Exception in: ");
							sb.append(title);
							sb.append(System.lineSeparator());
							sb.append("Message: ");
							sb.append(e.getMessage());
							sb.append(System.lineSeparator());
							sb.append("Caused by: ");
							sb.append(e.getStackTrace()[0].toString());
							sb.append(System.lineSeparator());
							sb.append(System.lineSeparator());
							sb.append("Full stack trace:");
							sb.append(System.lineSeparator());
							sb.append(stackTraceWriter);		        	
							
							try {
								// The whole file content is replaced. A failed write is reported.
								Files.write(Paths.get(f.toURI()), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
							} catch (IOException e1) {
								JOptionPane.showMessageDialog(null, "Could not save " + f.getName(), title, JOptionPane.ERROR_MESSAGE);
							}
						}
					}
			    }
			}			
		},
		
		/**
		 * Delegates logging to ImageJ
		 */
		IMAGEJ("imagej", "ImageJ", null, "Delegates logging to ImageJ") {

			// Info and warnings go to the log window. Errors open ImageJ's error dialog, and
			// exceptions go to ImageJ's own exception handling.
			@Override
			void info(String title, String message, Path path) {
				IJ.log(title + " [INFO] " + message);				
			}

			@Override
			void warning(String title, String message, Path path) {
				IJ.log(title + " [WARNING] " + message);				
			}

			@Override
			void error(String title, String message, Path path) {
				IJ.error(title + " [ERROR] ", message);				
			}

			@Override
			void error(String title, Exception e, Path path) {
				IJ.handleException(e);			
			}
		},
		
		/**
		 * Prints all messages to ImageJ's
		 * log window
		 */
		SILENT("silent", "Silent", null, "Prints all messages to ImageJ's" + "log window") {

			// This mode never opens a dialog; every message, errors included, becomes a line in
			// ImageJ's log window.
			@Override
			void info(String title, String message, Path path) {
				IJ.log(title + " [INFO] " + message);				
			}

			@Override
			void warning(String title, String message, Path path) {
				IJ.log(title + " [WARNING] " + message);
			}

			@Override
			void error(String title, String message, Path path) {
				IJ.log(title + " [ERROR] " + message);
			}
			
			@Override
			void error(String title, Exception e, Path path) {
				// An exception is reduced to two log lines: its class name and top frame, then its
				// indented message.
				IJ.log(title + " [ERROR] " + e.getClass().getSimpleName() + " in " + e.getStackTrace()[0].toString());
				IJ.log("      " + e.getMessage());
			}
		},

		/**
		 * Writes all messages to a log file
		 */
		FILE("file", "Log file", Path.class, "Writes all messages to a log file") {
			// Timestamp on a 24-hour clock with second resolution, put at the start of each
			// formatted line.
			private final DateTimeFormatter FORMATTER =  DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			
			@Override
			void info(String title, String message, Path path) {
				write(format(title, "info", message), path);				
			}

			@Override
			void warning(String title, String message, Path path) {
				write(format(title, "warning", message), path);				
			}

			@Override
			void error(String title, String message, Path path) {
				write(format(title, "error", message), path);				
			}
			
			@Override
			void error(String title, Exception e, Path path) {
				// Exceptions are written as the raw stack trace, with no timestamp or title.
				StringWriter stackTraceWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTraceWriter));
				write(stackTraceWriter.toString(), path);
			}
			
			// Builds one line: timestamp, title, the type in brackets, the message, and the
			// platform line separator.
			private String format(String title, String type, String message) {
				StringBuilder sb = new StringBuilder();
				sb.append(LocalDateTime.now().format(FORMATTER));
				sb.append(" ");
				sb.append(title);
				sb.append(" [");
				sb.append(type);
				sb.append("] ");
				sb.append(message);
				sb.append(System.lineSeparator());
				
				return sb.toString();
			}
			
			private void write(String message, Path path) {				
				try {
					// APPEND is given without CREATE, so the write fails if the file no longer
					// exists. Every failure is ignored, so logging itself never throws.
					Files.write(path, message.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);					
				} catch (Exception e) {}
				
			}
		},
	
		/**
		 * Redirects all messages to System.out/System.err
		 */
		SYSTEM("system", "System", null, "Redirects all messages to" + "System.out/System.err") {

			// Infos and warnings go to standard output; both error methods write to standard
			// error.
			@Override
			void info(String title, String message, Path path) {
				System.out.println(title + " [INFO] " + message);				
			}

			@Override
			void warning(String title, String message, Path path) {
				System.out.println(title + " [WARNING] " + message);
			}

			@Override
			void error(String title, String message, Path path) {
				System.err.println(title +" [ERROR] " + message);
			}
			
			@Override
			void error(String title, Exception e, Path path) {
				System.err.println(title + " [ERROR] " + e.getClass().getSimpleName() + " in " + e.getStackTrace()[0].toString());
				// The full trace follows the one-line summary on System.err.
				e.printStackTrace();
			}
		};

		/**
		 * Name for this mode in macro options, returned by getCommand.
		 */
		final String command;

		/**
		 * Text shown to the user for this mode, returned by getLabel.
		 */
		final String label;
		
		final String description;
		
		/**
		 * Path for FILE, which needs a log file; null for the other modes.
		 */
		final Class<?> parameterClass; 
		
		Mode(String command, String label, Class<?> parameterClass, String description){
			this.command = command;
			this.label = label;
			this.parameterClass = parameterClass;
			this.description = description;
		}

		@Override
		public String getCommand() {
			return command;
		}
		
		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public Class<?> getParameterClass() {
			return this.parameterClass;
		}

		@Override
		public String getDescription() {
			return this.description;
		}
		
		/**
		 * Output methods that each constant implements. They are package-private and are reached
		 * through IJLogger's public logging methods.
		 */
		abstract void info(String title, String message, Path path);
		abstract void warning(String title, String message, Path path);
		abstract void error(String title, String message, Path path);
		abstract void error(String title, Exception e, Path path);

	}

}
