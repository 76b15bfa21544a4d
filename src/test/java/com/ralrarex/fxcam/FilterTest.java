/*
 * Tests Filter's asset reading: parsing JSON over an already loaded filter, the result for a
 * missing file, and the sorted list of filter names.
 */
package com.ralrarex.fxcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Filter's rules for reading its assets. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	@Test
	public void missingKeyLeavesThatFieldAndLaterOnes() {
		Filter filter = Filter.loadFilter("mono.json");
		// Name and threshold take the new values, and the threshold's default follows them. From
		// color on, the assertions expect mono.json's values to stay, even though luma, rev, scale
		// and sat are given, because the JSON lacks the key read after thres.
		filter.parseJson("{\"name\": \"New\", \"canvas\": \"x.png\", \"alpha\": 1, \"thres\": 7, "
				+ "\"luma\": 9, \"rev\": true, \"edge\": true, \"offset\": 3, \"scale\": 3, \"sat\": 3}");
		assertEquals("New", filter.name);
		assertEquals(7, filter.threshold);
		assertEquals(7, filter.defaultThreshold);
		assertEquals(0, filter.color);
		assertEquals(0, filter.luma);
		assertEquals(false, filter.reverse);
		assertEquals(1f, filter.scale, 0f);
		assertEquals(1f, filter.defaultScale, 0f);
		assertEquals(0f, filter.saturation, 0f);
	}

	@Test
	public void missingFileGivesNull() {
		// A missing asset gives null rather than an exception.
		assertNull(Filter.loadFilter("none.json"));
	}

	@Test
	public void namesComeSorted() {
		String[] names = Filter.listFilterNames();
		String[] sorted = names.clone();
		Arrays.sort(sorted);
		assertArrayEquals(sorted, names);
		// Three assets, matching the three filters the activity test steps through with next and
		// previous.
		assertEquals(3, names.length);
	}
}
