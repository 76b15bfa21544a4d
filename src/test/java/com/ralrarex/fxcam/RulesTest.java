/*
 * Tests the rules the controls depend on. RangeMapper converts between slider positions 0 to 100
 * and a value range, with clamping and optional inversion. StorageUtil checks that storage is
 * writable and reports free space in megabytes.
 */
package com.ralrarex.fxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The rules the controls rest on: slider mapping and storage checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void rangeMapperInvertsAndClamps() {
		RangeMapper mapper = new RangeMapper(0, 200, false);
		// Position 25 of 100 on the range 0 to 200 gives 50, position 150 clamps to 200, and
		// position -10 clamps to 0.
		assertEquals(50f, mapper.toValue(25), 0f);
		assertEquals(200f, mapper.toValue(150), 0f);
		assertEquals(0f, mapper.toValue(-10), 0f);
		assertEquals(25, mapper.toPosition(50));
		assertEquals(100, mapper.toPosition(900));
		assertEquals(0, mapper.toPosition(-900));

		RangeMapper inverted = new RangeMapper(0, 200, true);
		// Inverted, position 25 gives 200 - 50 = 150, and value 50 maps back to position 75.
		// Out-of-range values clamp to the opposite ends.
		assertEquals(150f, inverted.toValue(25), 0f);
		assertEquals(75, inverted.toPosition(50));
		assertEquals(0, inverted.toPosition(900));
		assertEquals(100, inverted.toPosition(-900));
	}

	@Test
	public void storageMustBeWritableAndFreeSpaceIsInMb() {
		assertFalse(StorageUtil.isStorageMounted());
		// Read-only storage counts as not mounted, since snap has to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(StorageUtil.isStorageMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(StorageUtil.isStorageMounted());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
		// 3906.25 equals 1,000,000 blocks times 4096 bytes divided by 1,048,576 bytes per
		// megabyte.
		assertEquals(3906.25f, StorageUtil.getFreeSpaceMb(), 0.001f);
	}
}
