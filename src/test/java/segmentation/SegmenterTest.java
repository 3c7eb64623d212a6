/*
 * Runs Batch Segmentation inside ImageJ end to end. Each test saves ring images into a new src
 * folder, then starts the command either from a macro string or through its folder choosers and
 * progress dialog. It waits for the status bar to read done or cancelled, then checks the files in
 * dst, the label counts in the masks and the log. Choosers and error dialogs are answered from
 * separate threads because the command blocks its caller while they are open. Tests that move,
 * rewrite or disable the segmentation script under scripts put it back in finally blocks, so a
 * failed assertion cannot leave it broken for later tests.
 */
package segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.io.TiffEncoder;
import ij.plugin.frame.Recorder;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.IJLogger;
import shared.Rings;

/**
 * Runs Batch Segmentation as a user does, from a macro and from its dialogs, with the Cellpose
 * stand-in, on images of rings 0.5 µm per pixel.
 */
public class SegmenterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both folders are made new before each test; the error-stream test swaps dst for a second
	 * folder.
	 */
	private Path src;
	private Path dst;

	@BeforeClass
	public static void start() {
		Rings.startImageJ();
	}

	@Before
	public void folders() throws Exception {
		src = folder.newFolder("src").toPath();
		dst = folder.newFolder("dst").toPath();
		// Clearing the log and the status bar before each test keeps messages or a done status
		// from an earlier run from passing this test's checks.
		IJ.log("\\Clear");
		IJ.showStatus("");
	}

	private static void save(ImagePlus imp, Path dir) {
		// The title becomes the file name, so the expected output names start with it.
		IJ.saveAsTiff(imp, dir.resolve(imp.getTitle() + ".tif").toString());
	}

	private Set<String> files(Path dir) throws Exception {
		// Files.list reads only the top level, so a leftover tmp folder would show up as a name
		// here.
		return Files.list(dir).map(p -> p.getFileName().toString()).collect(Collectors.toSet());
	}

	private static void waitForStatus(String status) throws Exception {
		// The status bar text marks the end of a run, and the limit is longer than elsewhere
		// because a batch segments every image.
		Rings.waitFor(() -> status.equals(ImageJ.getStatusBarText()), 180);
	}

	private void runMacro() throws Exception {
		// Brackets keep paths with spaces whole in the macro options.
		IJ.run("Batch Segmentation", "source=[" + src + "] destination=[" + dst + "]");
		waitForStatus("Batch segmentation done");
	}

	/** Chooses the folders in the choosers that Batch Segmentation opens, from another thread. */
	private static void choose(Path... dirs) {
		// Each chooser sits in a new modal JDialog, and the loop waits for it to close before
		// looking for the next one, so the first path answers the first chooser and the second
		// path the second.
		new Thread(() -> {
			try {
				for (Path dir : dirs) {
					JDialog dialog = Rings.window(JDialog.class);
					JFileChooser chooser = Rings.find(dialog, JFileChooser.class).get(0);
					SwingUtilities.invokeAndWait(() -> {
						chooser.setSelectedFile(dir.toFile());
						chooser.approveSelection();
					});
					Rings.waitFor(() -> !dialog.isShowing(), 20);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
	}

	private static void assertLabels(Path masks, int channel, int labels) {
		ImagePlus imp = IJ.openImage(masks.toString());
		imp.setC(channel);
		// The highest label value in the chosen channel is taken as the number of objects found.
		assertEquals(labels, (int) imp.getProcessor().getStats().max);
	}

	@Test
	public void macroSegmentsPlanesStacksAndTimeSeriesAndIsRecorded() throws Exception {
		// A single plane, a two-slice stack, a two-frame movie and a bare processor without a
		// scale; the run logs that the last one is skipped.
		save(Rings.image("rings", 1, 1, 1), src);
		save(Rings.image("zstack", 1, 2, 1), src);
		save(Rings.image("movie", 1, 1, 2), src);
		save(new ImagePlus("pixels", Rings.plane(Rings.RINGS, 1000)), src);
		// The Recorder is opened before the run so it captures the macro call, which the test
		// expects with the paths unbracketed.
		Recorder recorder = new Recorder();
		runMacro();
		String recorded = recorder.getText();
		recorder.close();

		assertTrue(recorded, recorded.contains("run(\"Batch Segmentation\", \"source=" + src + " destination=" + dst + "\");"));
		// Each image gets a copy, masks and an ROI zip, and stacks and movies get one csv per
		// slice or frame, with Z or T in the name.
		assertEquals(new HashSet<>(Arrays.asList("rings.tif", "rings_cp_masks.tif", "rings.zip", "rings_C1.csv",
				"zstack.tif", "zstack_cp_masks.tif", "zstack.zip", "zstack_Z1_C1.csv", "zstack_Z2_C1.csv",
				"movie.tif", "movie_cp_masks.tif", "movie.zip", "movie_T1_C1.csv", "movie_T2_C1.csv")), files(dst));
		assertLabels(dst.resolve("rings_cp_masks.tif"), 1, 3);
		assertTrue(IJ.getLog().contains("Image pixels is not scaled in microns. Will be skipped"));
		// A header plus one row for each of the three rings in slice 2.
		assertEquals(4, Files.readAllLines(dst.resolve("zstack_Z2_C1.csv")).size());
		assertEquals("#,Profiles,Raw,Corrected,SD", Files.readAllLines(dst.resolve("rings_C1.csv")).get(0));
	}

	@Test
	public void aSecondRunSkipsTheImagesAlreadyDone() throws Exception {
		save(Rings.image("rings", 1, 1, 1), src);
		runMacro();
		// The zip's modification time shows whether the second run wrote this image again.
		long modified = Files.getLastModifiedTime(dst.resolve("rings.zip")).toMillis();
		// The status is reset so that the second wait needs the second run's done, not the first
		// one's.
		IJ.showStatus("");
		runMacro();
		assertEquals(modified, Files.getLastModifiedTime(dst.resolve("rings.zip")).toMillis());
		assertFalse(IJ.getLog(), IJ.getLog().contains("ERROR"));
		// The second run must not leave the tmp folder behind either.
		assertFalse(Files.exists(dst.resolve("tmp")));
	}

	@Test
	public void macroRefusesMissingFoldersAndAMissingScript() throws Exception {
		// A missing source folder is only logged, and nothing runs.
		IJ.run("Batch Segmentation", "source=[" + src.resolve("none") + "] destination=[" + dst + "]");
		assertTrue(IJ.getLog().contains("Source or destination does not exist."));

		Path script = Paths.get("scripts", "cellpose-GUV.sh");
		Path aside = Paths.get("cellpose-GUV.sh.aside");
		// The script is moved aside, then moved back in finally, so the other tests get it back
		// even if this run fails.
		Files.move(script, aside);
		try {
			IJ.run("Batch Segmentation", "source=[" + src + "] destination=[" + dst + "]");
		} finally {
			Files.move(aside, script);
		}
		assertTrue(IJ.getLog().contains("cellpose script missing"));
		// Without the script nothing is written to dst.
		assertTrue(files(dst).isEmpty());
	}

	@Test
	public void scriptErrorsAreLoggedAndItsErrorStreamIsRead() throws Exception {
		save(Rings.image("rings", 1, 1, 1), src);
		Path script = Paths.get("scripts", "cellpose-GUV.sh");
		Path copy = folder.getRoot().toPath().resolve("cellpose-GUV.sh");
		Files.copy(script, copy);
		try {
			// A script that is not executable makes starting the process fail with the platform's
			// Cannot run program message.
			script.toFile().setExecutable(false, false);
			runMacro();
			assertTrue(IJ.getLog(), IJ.getLog().contains("Cannot run program"));

			// a script that writes much to its error stream, an error among it, then segments
			Files.write(script, ("#!/bin/sh\nhead -c 70000 /dev/zero | tr '\\0' x >&2\n"
					+ "echo 'cellpose [ERROR] no GPU' >&2\nexec sh " + copy.toAbsolutePath() + " \"$1\"\n").getBytes());
			// The new script sends 70000 bytes to stderr, then its error line, and then runs the
			// saved copy; the run can only finish if that stream is drained while the process
			// runs.
			script.toFile().setExecutable(true);
			// A new dst keeps the output of the failed run out of the checks.
			dst = folder.newFolder("dst2").toPath();
			IJ.showStatus("");
			runMacro();
			assertTrue(IJ.getLog(), IJ.getLog().contains("cellpose [ERROR] no GPU"));
			assertLabels(dst.resolve("rings_cp_masks.tif"), 1, 3);
		} finally {
			// The original script is copied back and made executable again, whatever the
			// assertions did.
			Files.copy(copy, script, StandardCopyOption.REPLACE_EXISTING);
			script.toFile().setExecutable(true);
		}
	}

	@Test
	public void anExceptionReportIsSavedWhereTheUserChooses() throws Exception {
		// as in a new ImageJ, which has no current directory yet
		OpenDialog.setDefaultDirectory(null);
		Path report = folder.getRoot().toPath().resolve("report.txt");
		// The helper thread clicks Save... in the error dialog and then answers the file chooser
		// with report; error blocks this thread until then, so the file exists when it returns.
		new Thread(() -> {
			try {
				JDialog dialog = Rings.window(JDialog.class);
				Rings.click(dialog, "Save...");
				Rings.waitFor(() -> !dialog.isShowing(), 20);
				choose(report);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		new IJLogger("Batch Segmentation").error(new IOException("disk full"));
		// The saved report holds the exception's message.
		assertTrue(Files.readString(report).contains("Message: disk full"));
	}

	/** Chooses the folders in the dialogs and this transmitted channel, then runs. */
	private void runDialogs(String transmitted) throws Exception {
		// choose starts before the command so its thread is already waiting when the first chooser
		// opens.
		choose(src, dst);
		IJ.run("Batch Segmentation");
		ProgressDialog dialog = Rings.window(ProgressDialog.class);
		JComboBox<?> combo = Rings.find(dialog, JComboBox.class).get(0);
		// The transmitted channel is picked by the item text of the combo box.
		SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(transmitted));
		Rings.click(dialog, "Start");
		waitForStatus("Batch segmentation done");
	}

	@Test
	public void foldersChosenInTheDialogsWithATransmittedChannel() throws Exception {
		save(Rings.image("two", 2, 1, 1), src);
		runDialogs("channel 2");

		assertEquals(new HashSet<>(Arrays.asList("two.tif", "two_cp_masks.tif", "two.zip", "two_C1.csv")), files(dst));
		// The copy in dst carries the chosen channel as its transmitted property.
		assertEquals("2", IJ.openImage(dst.resolve("two.tif").toString()).getProp("transmitted"));
		// the transmitted plane went black to Cellpose
		assertLabels(dst.resolve("two_cp_masks.tif"), 1, 3);
		assertLabels(dst.resolve("two_cp_masks.tif"), 2, 0);
	}

	/**
	 * Starts a run on stacks of 20 planes from the dialogs and cancels it once the condition holds
	 * for the dialog, with Cancel or the window close button, from another thread, as an error
	 * dialog would block the click.
	 */
	private void cancelWhen(int stacks, Predicate<ProgressDialog> condition, boolean close) throws Exception {
		// Stacks of 20 slices make each image slow enough for the cancel to land during the run.
		for (int i = 0; i < stacks; i++) save(Rings.image("rings" + i, 1, 20, 1), src);
		choose(src, dst);
		IJ.run("Batch Segmentation");
		ProgressDialog dialog = Rings.window(ProgressDialog.class);
		// Start runs the batch in the background, which leaves this thread free to poll the
		// condition.
		Rings.click(dialog, "Start");
		Rings.waitFor(() -> condition.test(dialog), 60);
		new Thread(() -> {
			try {
				if (close) SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
				else Rings.click(dialog, "Cancel");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		// Cancellation is complete when tmp has been deleted and the status reads cancelled.
		Rings.waitFor(() -> Files.notExists(dst.resolve("tmp"))
				&& "Batch segmentation cancelled".equals(ImageJ.getStatusBarText()), 30);
		assertFalse(dialog.isDisplayable());
		// nor does the image in progress bring an error or another status once it is written
		Thread.sleep(1000);
		assertEquals("Batch segmentation cancelled", ImageJ.getStatusBarText());
		// No window may be left showing, an error dialog for one.
		for (Window w : Window.getWindows()) assertFalse(w.toString(), w instanceof Dialog && w.isShowing());
	}

	@Test
	public void cancelWhilePlanesAreWrittenStopsTheRunAndDeletesTmp() throws Exception {
		// while the preprocessing bar runs
		cancelWhen(10, dialog -> Rings.find(dialog, JProgressBar.class).get(0).getValue() > 0, false);
	}

	@Test
	public void closingTheWindowCancelsTheRunToo() throws Exception {
		cancelWhen(10, dialog -> Rings.find(dialog, JProgressBar.class).get(0).getValue() > 0, true);
	}

	@Test
	public void cancelWhileResultsAreWrittenStopsTheRunAndDeletesTmp() throws Exception {
		// Waiting for the first zip in dst places the cancel in the stage that writes results.
		cancelWhen(3, dialog -> Arrays.stream(dst.toFile().list()).anyMatch(f -> f.endsWith(".zip")), false);
	}

	@Test
	public void withAnImageOpenItsMasksAreShown() throws Exception {
		// With an image open, the command runs on it without any folder chooser, and its masks
		// open under the image title with _cp_masks.tif.
		ImagePlus imp = Rings.image("current", 1, 1, 1);
		imp.show();
		try {
			IJ.run("Batch Segmentation");
			Rings.click(Rings.window(ProgressDialog.class), "Start");
			Rings.waitFor(() -> WindowManager.getImage("current_cp_masks.tif") != null, 120);
			ImagePlus masks = WindowManager.getImage("current_cp_masks.tif");
			assertEquals(3, (int) masks.getProcessor().getStats().max);
			masks.close();
		} finally {
			// Cleared changes let close skip the prompt to save.
			imp.changes = false;
			imp.close();
		}
	}

	/** An OME-TIFF of two series of two channels, GFP and BF, each Image with a position name. */
	private void omeTiff(Path path) throws Exception {
		// The XML holds two Image elements in the 2016-06 OME namespace.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">");
		// The two names give a position in two forms, row, column and site or a well code, and the
		// output files name them B3_P2 and A1.
		String[] names = { "exp_1:row:B,column:3,site:2_sg:1", "exp_2:A1_sg:2" };
		for (int s = 0; s < 2; s++) {
			// Each series is 256 by 256 pixels at 0.5 µm, with GFP as channel 1 and BF as channel
			// 2, and has its own acquisition date.
			xml.append("<Image ID=\"Image:").append(s).append("\" Name=\"").append(names[s]).append("\">")
					.append("<AcquisitionDate>2024-05-0").append(s + 1).append("T10:00:00</AcquisitionDate>")
					.append("<Pixels ID=\"Pixels:").append(s).append("\" DimensionOrder=\"XYCZT\" Type=\"uint16\" ")
					.append("SizeX=\"256\" SizeY=\"256\" SizeC=\"2\" SizeZ=\"1\" SizeT=\"1\" ")
					.append("PhysicalSizeX=\"0.5\" PhysicalSizeY=\"0.5\">")
					.append("<Channel ID=\"Channel:").append(s).append(":0\" Name=\"GFP\"/>")
					.append("<Channel ID=\"Channel:").append(s).append(":1\" Name=\"BF\"/>")
					.append("</Pixels></Image>");
		}
		xml.append("</OME>");
		// Four planes hold the two series of two channels; the OME XML goes into the TIFF's image
		// description, with the info text cleared.
		ImagePlus imp = Rings.image("exp", 4, 1, 1);
		FileInfo fi = imp.getFileInfo();
		fi.description = xml.toString();
		fi.info = null;
		try (OutputStream out = new FileOutputStream(path.toFile())) {
			new TiffEncoder(fi).write(out);
		}
	}

	@Test
	public void transmittedNoneOverridesTheDetectedChannel() throws Exception {
		// With none chosen, no channel is transmitted, so the A1 series gets a csv for channel 2
		// and three labels in channel 2 of its masks.
		omeTiff(src.resolve("exp.ome.tif"));
		runDialogs("none");

		assertTrue(files(dst).toString(), files(dst).contains("exp_A1_C2_2024-05-01.csv"));
		assertEquals(null, IJ.openImage(dst.resolve("exp_A1.tif").toString()).getProp("transmitted"));
		assertLabels(dst.resolve("exp_A1_cp_masks.tif"), 2, 3);
	}

	@Test
	public void omeTiffSeriesAndImageJTiffsAreReadAndOtherFormatsReported() throws Exception {
		// Each OME-TIFF series is saved under its position, with channel 2 taken as transmitted,
		// so it gets only a C1 csv, while the plain two-channel TIFF gets a csv for both channels.
		omeTiff(src.resolve("exp.ome.tif"));
		save(Rings.image("two", 2, 1, 1), src);
		// Three bytes under a .czi name cannot be read as an image, and the run names the file in
		// the log.
		Files.write(src.resolve("other.czi"), new byte[] { 1, 2, 3 });
		runMacro();

		assertEquals(new HashSet<>(Arrays.asList("two.tif", "two_cp_masks.tif", "two.zip", "two_C1.csv", "two_C2.csv",
				"exp_B3_P2.tif", "exp_B3_P2_cp_masks.tif", "exp_B3_P2.zip", "exp_B3_P2_C1_2024-05-01.csv",
				"exp_A1.tif", "exp_A1_cp_masks.tif", "exp_A1.zip", "exp_A1_C1_2024-05-01.csv")), files(dst));
		ImagePlus series = IJ.openImage(dst.resolve("exp_A1.tif").toString());
		assertEquals("2", series.getProp("transmitted"));
		// The saved series keeps the 0.5 µm pixel size from the XML and both channels.
		assertEquals(0.5, series.getCalibration().pixelWidth, 1e-9);
		assertEquals(2, series.getNChannels());
		assertTrue(IJ.getLog(), IJ.getLog().contains("other.czi"));
	}
}
