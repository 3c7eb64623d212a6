/*
 * Checks the statistics of one vesicle and of a set: a GUV averages the channel-0 intensities of
 * its used profiles, a set leaves out unused GUVs and the control, and deletions shift the control
 * index while ids are never reused.
 */
package shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ij.ImagePlus;
import ij.gui.OvalRoi;

import org.junit.Test;

public class StatisticsTest {

	/**
	 * Marks the first intensities.length profiles used, with those channel-0 values, and the rest
	 * unused, then calculates channel 0.
	 */
	private static GUV guv(int id, double... intensities) {
		ImagePlus imp = Rings.image("t", 1, 1, 1);
		GUV guv = new GUV(id, imp, new OvalRoi(100, 100, 40, 40), 1, 1, null);
		for (int i = 0; i < guv.profiles.size(); i++) {
			Profile p = guv.profiles.get(i);
			p.setUsed(i < intensities.length);
			if (i < intensities.length) p.intensity[0] = intensities[i];
		}
		guv.calculate(0);
		return guv;
	}

	@Test
	public void guvAveragesItsUsedProfilesAndIsDroppedWithoutAny() {
		GUV guv = guv(1, 2, 4, 6);
		assertEquals(4, guv.mean[0], 1e-9);
		// 2, 4 and 6 lie 2, 0 and 2 from 4; the squares sum to 8, divided by n − 1 = 2 gives 4, so
		// the sample sd is 2.
		assertEquals(2, guv.sd[0], 1e-9);
		assertEquals("4.0", guv.roi.getProperty("mean-ch0"));

		GUV one = guv(2, 5);
		assertEquals(5, one.mean[0], 1e-9);
		assertEquals(0, one.sd[0], 1e-9);

		GUV none = guv(3);
		assertFalse(none.isUsed());
		// recorded on the roi too, so a saved and reloaded set leaves it out
		assertEquals("false", none.roi.getProperty("use"));
		assertEquals(0, none.mean[0], 1e-9);
	}

	@Test
	public void setAveragesUsedGuvsWithoutTheControl() {
		GUVSet set = new GUVSet(1, 1, 1);
		set.add(guv(1, 2));
		set.add(guv(2, 4));
		GUV unused = guv(3, 100);
		unused.setUsed(false);
		set.add(unused);
		set.add(guv(4, 20));
		// Index 3 holds the GUV of 20, so with it and the unused 100 left out, only 2 and 4
		// remain: mean 3, sd √2.
		set.setAsControl(3);
		set.calculate(0);
		assertEquals(3, set.mean[0], 1e-9);
		assertEquals(Math.sqrt(2), set.sd[0], 1e-9);
		assertSame(set.get(3), set.getControl());
	}

	@Test
	public void deletingKeepsTheControlIndexAndIdsGoOnCounting() {
		GUVSet set = new GUVSet(1, 1, 1);
		set.add(guv(3, 1));
		set.add(guv(1, 1));
		set.add(guv(2, 1));
		// Ids 3, 1 and 2 give 4, which stays 4 after all three are deleted.
		assertEquals(4, set.getNextID());
		set.setAsControl(2);

		// The control starts at index 2 (id 2); each deletion before it moves it down one, and
		// deleting it gives -1.
		set.delete(0);
		assertEquals(1, set.getControlIndex());
		assertEquals(2, set.getControl().id);
		set.delete(0);
		assertEquals(0, set.getControlIndex());
		set.delete(0);
		assertEquals(-1, set.getControlIndex());
		assertNull(set.getControl());
		assertEquals(4, set.getNextID());
	}
}
