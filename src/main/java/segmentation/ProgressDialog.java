/*
 * Shows a window where the user sets the profile count, the profile extension and the
 * transmitted-light channel, and then starts batch processing with Start. It follows the
 * processors through their property-change events: each stage's "state" STARTED picks which of the
 * three progress bars later "progress" events fill. Cancel, the window close button and the end of
 * a PostProcessor all dispose the dialog. On Windows, or when LOGGING=system, radio buttons can
 * ask for a logout or a shutdown once the dialog closes.
 */
package segmentation;

import ij.IJ;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import shared.GUV;

/**
 * Progress window that is shown while images are processed.
 */
@SuppressWarnings("serial")
class ProgressDialog extends JDialog implements ActionListener, PropertyChangeListener {

    /**
     * One bar per stage, each ranging 0–100.
     */
    private final JProgressBar preprocessBar;
    private final JProgressBar cellposeBar;
    private final JProgressBar postprocessBar;
    /**
     * These radio buttons are created only when isWindows is true; otherwise they stay null.
     */
    private JRadioButton keepButton;
    private JRadioButton logoutButton;
    private JRadioButton shutdownButton;
    /**
     * Set when a processor reports STARTED, so Cancel stops whichever stage is running.
     */
    private AbstractProcessor currentProcessor;
    private JProgressBar currentProgressBar;
    /**
     * The first processor of the chain, started by the Start button; it stays null until
     * setPreprocessor is called.
     */
    private PreProcessor processor;

    ProgressDialog(final BatchInfo info, String title) {
        // LOGGING=system also sets isWindows, so the shutdown options and their listener appear on
        // any system.
        boolean isWindows = System.getProperty("os.name").startsWith("Win");
        String logging = System.getenv("LOGGING");
        if (logging != null && logging.equals("system"))
            isWindows = true;

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The window close button acts as Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Reuses the Cancel handler, which ignores its event, so closing the window
                // cancels the running processor and forces "keep".
                actionPerformed(null);
            }
        });

        // Registered only together with the radio buttons, so logoutButton and shutdownButton are
        // non-null inside this listener.
        if (isWindows) {
            addWindowListener(new WindowAdapter() {

                // Runs after dispose(), whether from Cancel, the window close button (which
                // cancels too, so keepButton is selected) or the finished PostProcessor.
                @Override
                public void windowClosed(WindowEvent e) {
                    if (logoutButton.isSelected()) {
                        shutdown(true);
                    } else if (shutdownButton.isSelected()) {
                        shutdown(false);
                    }
                }
            });
        }

        setTitle(title);

        Image icon = IJ.getInstance().getIconImage();
        if (icon != null) {
            setIconImage(icon);
        }

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        content.setBorder(new EmptyBorder(8, 8, 8, 8));
        setContentPane(content);

        // Spinner to choose the number of profiles
        JPanel profilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        profilePanel.setAlignmentX(LEFT_ALIGNMENT);
        profilePanel.add(new JLabel("Profiles"));
        // Starts at the stored GUV.nProfiles, allowed from 4 to 30; a stored value outside that
        // range makes the SpinnerNumberModel constructor throw.
        SpinnerNumberModel profileSpinnerModel = new SpinnerNumberModel(GUV.nProfiles, 4, 30, 1);
        JSpinner profileSpinner = new JSpinner(profileSpinnerModel);
        // Writes straight into the shared GUV setting, which Start later saves with the other
        // preferences.
        profileSpinner.addChangeListener(e -> GUV.nProfiles = (int) profileSpinnerModel.getNumber());
        profilePanel.add(profileSpinner);
        content.add(profilePanel);

        // Option to extend profile lines
        JPanel extPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        extPanel.setAlignmentX(LEFT_ALIGNMENT);
        content.add(extPanel);
        extPanel.add(new JLabel("Extend profiles by"), BorderLayout.EAST);

        SpinnerNumberModel extSpinnerModel = new SpinnerNumberModel(GUV.profileExt, 3, 20, 1);
        JSpinner extSpinner = new JSpinner(extSpinnerModel);
        extSpinner.addChangeListener(e -> GUV.profileExt = (int) extSpinnerModel.getNumber());
        extSpinner.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the spinner's maximum size at its preferred size so it does not grow.
        Dimension d = new Dimension(extSpinner.getPreferredSize().width, extSpinner.getPreferredSize().height);
        extSpinner.setMaximumSize(d);
        extPanel.add(extSpinner);
        extPanel.add(new JLabel("µm"));

        // option to select the channel for transmitted light - necessary if it was not recorded in metadata
        JPanel transmittedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        transmittedPanel.setAlignmentX(LEFT_ALIGNMENT);
        content.add(transmittedPanel);
        transmittedPanel.add(new JLabel("Transmitted channel"));
        String[] options = {"auto-detect", "none", "channel 1", "channel 2", "channel 3", "channel 4"};
        JComboBox<String> transmittedCombo = new JComboBox<String>(options);
        transmittedCombo.setToolTipText("Auto-detection works only with Zeiss .lsm and .czi files");
        transmittedCombo.setSelectedIndex(0);
        // Maps the choice to info.transmittedChannel: "auto-detect" gives 0 and "none" gives -1.
        transmittedCombo.addActionListener(evt -> {
            @SuppressWarnings("unchecked")
            JComboBox<String> cb = (JComboBox<String>) evt.getSource();
            String choice = (String) cb.getSelectedItem();
            int channel = 0;
            if (choice != null) {
                if (choice.equals("none")) {
                    channel = -1;
                } else if (!choice.equals("auto-detect")) {
                    // Strips the 8-character "channel " prefix, so "channel 3" gives 3.
                    channel = Integer.parseInt(choice.substring(8));
                }
                info.transmittedChannel = channel;
            }
        });
        transmittedPanel.add(transmittedCombo);

        // progress bars
        content.add(Box.createVerticalStrut(12));
        JLabel preProcessing = new JLabel("Preprocessing");
        preProcessing.setAlignmentX(LEFT_ALIGNMENT);
        content.add(preProcessing);
        preprocessBar = new JProgressBar(0, 100);
        preprocessBar.setAlignmentX(LEFT_ALIGNMENT);
        content.add(preprocessBar);

        JLabel cellpose = new JLabel("Cellpose");
        preProcessing.setAlignmentX(LEFT_ALIGNMENT);
        content.add(cellpose);
        cellposeBar = new JProgressBar(0, 100);
        cellposeBar.setAlignmentX(LEFT_ALIGNMENT);
        content.add(cellposeBar);

        JLabel postProcess = new JLabel("Postprocessing");
        postProcess.setAlignmentX(LEFT_ALIGNMENT);
        content.add(postProcess);
        postprocessBar = new JProgressBar(0, 100);
        postprocessBar.setAlignmentX(LEFT_ALIGNMENT);
        content.add(postprocessBar);

        // radio buttons - only required on Windows systems
        if (isWindows) {
            content.add(Box.createVerticalStrut(8));
            ButtonGroup group = new ButtonGroup();
            keepButton = new JRadioButton("Keep PC running when done");
            keepButton.setAlignmentX(LEFT_ALIGNMENT);
            // Keep is the default, so by default closing the dialog triggers no logout or
            // shutdown.
            keepButton.setSelected(true);
            group.add(keepButton);
            content.add(keepButton);

            shutdownButton = new JRadioButton("Shutdown PC when done");
            shutdownButton.setAlignmentX(LEFT_ALIGNMENT);
            group.add(shutdownButton);
            content.add(shutdownButton);

            logoutButton = new JRadioButton("Logout when done");
            logoutButton.setAlignmentX(LEFT_ALIGNMENT);
            group.add(logoutButton);
            content.add(logoutButton);
            content.add(Box.createVerticalStrut(4));
        }

        // cancel/start buttons
        content.add(Box.createVerticalStrut(8));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(1, 2));
        buttonPanel.setAlignmentX(LEFT_ALIGNMENT);
        content.add(buttonPanel);

        JButton startButton = new JButton("Start");
        buttonPanel.add(startButton);
        JButton cancelButton = new JButton("Cancel");
        // Stays disabled until Start is pressed, so there is nothing to cancel before then.
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        // start is clicked, disable buttons and preferences, then start processing
        startButton.addActionListener(e -> {
            // Start does nothing until setPreprocessor has supplied a processor.
            if (processor != null) {
                // Locks the settings so they cannot change while images are being processed.
                profileSpinner.setEnabled(false);
                extSpinner.setEnabled(false);
                transmittedCombo.setEnabled(false);
                startButton.setEnabled(false);
                cancelButton.setEnabled(true);

                // Stores the chosen profile settings before processing starts.
                GUV.savePreferences();
                processor.execute();
            }
        });

        pack();
        // Keeps the packed height but fixes the width at 400 pixels.
        setSize(400, getPreferredSize().height);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Stops the running stage, if any, with interruption allowed.
        if (currentProcessor != null) {
            currentProcessor.cancel(true);
        }
        // radio buttons exist only on Windows
        if (keepButton != null) {
            // Resets to keep so that the windowClosed listener triggered by this dispose neither
            // logs out nor shuts down.
            keepButton.setSelected(true);
        }
        dispose();
    }

    /**
     * changes progress bar and currentProcessor according to the current processor
     * closes Window when a PostProcessor is done
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the "state" and "progress" properties are handled; other properties are ignored.
        String name = event.getPropertyName();
        if (name.equals("state")) {
            AbstractProcessor processor = (AbstractProcessor) event.getSource();
            String value = event.getNewValue().toString();

            // Every stage that reports STARTED becomes the cancel target and redirects later
            // progress values to its own bar.
            if (value.equals("STARTED")) {
                currentProcessor = processor;
                if (processor instanceof PreProcessor) {
                    currentProgressBar = preprocessBar;
                } else if (processor instanceof CellposeProcessor) {
                    currentProgressBar = cellposeBar;
                } else if (processor instanceof PostProcessor) {
                    currentProgressBar = postprocessBar;
                }

            } else if (value.equals("DONE") && (processor instanceof PostProcessor)) {
                dispose();
            }
        } else if (name.equals("progress")) {
            // The new value is cast straight to int and shown on the bar of the most recently
            // started stage.
            currentProgressBar.setValue((int) event.getNewValue());
        }
    }

    void setPreprocessor(PreProcessor preProcessor) {
        processor = preProcessor;
    }

    /**
     * Runs the Windows shutdown command, which either logs off (/l) or shuts down (/s) after a
     * 10-second delay (/t 10).
     */
    private void shutdown(boolean logout) {
        ProcessBuilder builder;
        if (logout) {
            builder = new ProcessBuilder("shutdown", "/l");
        } else {
            builder = new ProcessBuilder("shutdown", "/s", "/t", "10");
        }

        // The command is launched from a JVM shutdown hook, so it runs as the JVM exits after
        // ImageJ quits; a failed launch is ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                builder.start();
            } catch (IOException e) {
                // shutting down the computer does not work
            }
        }));
        // Quitting ImageJ ends the JVM and so fires the hook registered above.
        IJ.run("Quit");
    }
}
