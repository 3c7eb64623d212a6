/*
 * Checks the GUV reading steps without the window. readLabels turns label images into sets of
 * vesicles with profiles and adds a background control. fitCircle fits a selection to the
 * membrane, measure fills each vesicle's per-channel means, and write produces the csv files.
 * saveRoiSet and readRoiSet carry a set's state through a zip. measure, write and saveRoiSet all
 * work on the list that readLabels returns, so the tests call readLabels first.
 */
package shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ShortProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GUVReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		Rings.startImageJ();
	}

	/**
	 * Labels of the three rings, with the image's calibration copied so both images share a scale.
	 */
	private static ImagePlus masks(ImagePlus imp) {
		ImagePlus masks = new ImagePlus("masks", Rings.labels(Rings.RINGS));
		masks.setCalibration(imp.getCalibration());
		return masks;
	}

	/**
	 * The fitted oval must be centred within 1.5 pixels of the ring, and its width must be within
	 * 3 of the ring's diameter.
	 */
	private static void assertOnRing(OvalRoi roi, double[] ring) {
		assertEquals(ring[0], roi.getXBase() + roi.getFloatWidth() / 2, 1.5);
		assertEquals(ring[1], roi.getYBase() + roi.getFloatHeight() / 2, 1.5);
		assertEquals(2 * ring[2], roi.getFloatWidth(), 3);
	}

	@Test
	public void readLabelsFitsEachLabelOnItsMembraneAndAddsABackgroundControl() {
		ImagePlus imp = Rings.image("t", 1, 1, 1);
		List<GUVSet> list = GUVReader.readLabels(imp, masks(imp));

		// One plane gives one set, and the three labelled rings plus the control make four.
		assertEquals(1, list.size());
		GUVSet set = list.get(0);
		assertEquals(4, set.count());
		for (int i = 0; i < 3; i++) {
			assertOnRing(set.get(i).roi, Rings.RINGS[i]);
			assertEquals(GUV.nProfiles, set.get(i).profiles.size());
		}
		GUV control = set.getControl();
		// The control comes last, at index 3, with the next id, and lies clear of each ring by
		// more than half its own radius.
		assertEquals(3, set.getControlIndex());
		assertEquals(4, control.id);
		for (double[] ring : Rings.RINGS)
			assertTrue(Math.hypot(control.center.x - ring[0], control.center.y - ring[1]) > ring[2] + control.radius / 2);

		// a plane without labels gives no set
		ImagePlus empty = new ImagePlus("empty", new ShortProcessor(256, 256));
		assertTrue(GUVReader.readLabels(imp, empty).isEmpty());
	}

	@Test
	public void fitCircleFindsTheMembraneFromInsideOrAround() {
		ImagePlus imp = Rings.image("t", 1, 1, 1);
		double[] ring = Rings.RINGS[0];
		// a selection of the dark inside is enlarged first
		Roi inside = new OvalRoi(ring[0] - 20, ring[1] - 20, 40, 40);
		assertOnRing(GUVReader.fitCircle(imp, inside, 5, false), ring);
		// a selection around the ring is fitted as it is
		Roi around = new OvalRoi(ring[0] - 36, ring[1] - 36, 72, 72);
		assertOnRing(GUVReader.fitCircle(imp, around, 5, false), ring);
	}

	@Test
	public void measureAndWriteOneCsvPerPlaneAndChannelButTheTransmittedOne() throws Exception {
		// Two channels and two slices, with channel 2 marked transmitted and a date set, which the
		// csv name then carries.
		ImagePlus imp = Rings.image("t", 2, 2, 1);
		imp.setProp("transmitted", "2");
		imp.setProp("date", "2024-05-01T10:00:00");
		ImagePlus masks = new ImagePlus("masks", Rings.labels(Rings.RINGS));
		// Three empty label planes follow the first, so only channel 1 of slice 1 has rings; the
		// masks are then laid out as two channels by two slices.
		for (int i = 0; i < 3; i++) masks.getStack().addSlice(Rings.labels(new double[0][]));
		masks.setDimensions(2, 2, 1);
		masks.setOpenAsHyperStack(true);

		List<GUVSet> list = GUVReader.readLabels(imp, masks);
		GUVReader.measure(list, imp);
		// channel 1 of slice 1 has rings at 1000 on 100, channel 2 at 900, brighter on the right than on the left
		GUV guv = list.get(0).get(0);
		assertEquals(900, guv.mean[0], 3);
		assertEquals(800, guv.mean[1], 3);

		Path dst = folder.getRoot().toPath();
		// Only one csv results, because channel 2 is transmitted and slice 2 has no labels.
		GUVReader.write(imp, dst, list, new IJLogger("test"));
		List<String> names = Files.list(dst).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList("t_Z1_C1_2024-05-01.csv"), names);

		List<String> lines = Files.readAllLines(dst.resolve(names.get(0)));
		assertEquals("#,Profiles,Raw,Corrected,SD", lines.get(0));
		// the control is left out, and its mean corrects the others
		assertEquals(4, lines.size());
		String[] row = lines.get(1).split(",");
		double control = list.get(0).getControl().mean[0];
		// Corrected is Raw minus the control's mean, within 0.1.
		assertEquals(Double.parseDouble(row[2]) - control, Double.parseDouble(row[3]), 0.1);
	}

	@Test
	public void roiSetKeepsIdsUsedFlagsProfilesAndControlAfterADeletion() throws Exception {
		ImagePlus imp = Rings.image("t", 1, 1, 1);
		List<GUVSet> list = GUVReader.readLabels(imp, masks(imp));
		GUVReader.measure(list, imp);
		GUVSet set = list.get(0);
		// The deletion, the unchecked profile and vesicle and the control moved to index 0 make a
		// state that differs from the defaults in each field checked; calculateAll updates the
		// means before the save.
		set.delete(0);
		set.get(0).profiles.get(1).setUsed(false);
		set.get(1).setUsed(false);
		set.setAsControl(0);
		set.calculateAll();

		String zip = folder.getRoot().toPath().resolve("t.zip").toString();
		// saveRoiSet returns true when the zip is written.
		assertTrue(GUVReader.saveRoiSet(list, zip));
		GUVSet read = GUVReader.readRoiSet(imp, zip).get(0);

		assertEquals(3, read.count());
		assertEquals(0, read.getControlIndex());
		for (int i = 0; i < 3; i++) {
			GUV a = set.get(i), b = read.get(i);
			assertEquals(a.id, b.id);
			assertEquals(a.isUsed(), b.isUsed());
			assertEquals(a.profiles.size(), b.profiles.size());
			// The means read back match the ones saved to within 1e-9.
			assertEquals(a.mean[0], b.mean[0], 1e-9);
			for (int j = 0; j < a.profiles.size(); j++)
				assertEquals(a.profiles.get(j).isUsed(), b.profiles.get(j).isUsed());
		}
		assertFalse(read.get(0).profiles.get(1).isUsed());
		// Each profile line carries its vesicle's id as a string in the GUV-id property.
		assertEquals(read.get(0).profiles.get(0).line.getProperty("GUV-id"), String.valueOf(read.get(0).id));
	}

	@Test
	public void profileMeasuresTheRangeAndThePeakPositionAlongItsLine() {
		ImagePlus imp = Rings.image("t", 1, 1, 1);
		double[] ring = Rings.RINGS[0];
		// A profile along a 40-pixel horizontal line from the ring's centre to the right.
		Profile p = new Profile(1, new Line(ring[0], ring[1], ring[0] + 40, ring[1]), 1);
		p.measure(imp);
		assertEquals(950, p.intensity[0], 5);
		// the brightest sample lies in the membrane band, 2 pixels on each side of the ring
		assertEquals(ring[2], p.radius[0], 2);
		// Measuring leaves no selection on the image.
		assertNull(imp.getRoi());
	}
}
