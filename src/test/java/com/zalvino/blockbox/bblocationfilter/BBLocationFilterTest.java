/*
 * Checks BBLocationFilter's accept and drop rules using fixes placed a given number of metres due
 * north of HOME. Each filter built by filter() appends every status it reports to statuses, which
 * JUnit recreates with each test instance, so a test can check the exact order of status changes.
 */
package com.zalvino.blockbox.bblocationfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bblocation.BBLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBLocationFilterTest {

	private static final BBPosition HOME = BBPosition.initPosition(4.5, 50.25);
	private final List<Integer> statuses = new ArrayList<>();

	/** A filter needing 50 m accuracy, trusting any fix after 10 s, 5 m and 1 s apart. */
	private BBLocationFilter filter() {
		BBLocationFilter filter = BBLocationFilter.initLocationFilter(50, 10000, 5, 1000);
		filter.addLocationFilterListener((f, status) -> statuses.add(status));
		return filter;
	}

	private static BBLocation fix(double metersNorth, double accuracy, long time) {
		BBPosition position = BBPositionUtil.getPolarPositionFromPosition(HOME, metersNorth, 0);
		// The same accuracy is given to both accuracy arguments.
		return BBLocation.initLocation(position, 0, 0, accuracy, accuracy, time, 0);
	}

	@Test
	public void accurateLocationIsUsedAndMakesTheFilterAccurate() {
		BBLocationFilter filter = filter();
		// An accuracy of 20 m is within the 50 m limit, and this is the first fix, so it is used
		// and reported once as ACCURATE.
		BBLocation location = fix(0, 20, System.currentTimeMillis());
		assertTrue(filter.useLocation(location));
		assertEquals(location, filter.getLastAcceptedLocation());
		assertEquals(BB_LOCATION_FILTER_STATUS.ACCURATE, filter.getLocationFilterStatus());
		assertEquals(Arrays.asList(BB_LOCATION_FILTER_STATUS.ACCURATE), statuses);
	}

	@Test
	public void inaccurateTooNearAndTooSoonLocationsAreDropped() {
		BBLocationFilter filter = filter();
		long now = System.currentTimeMillis();
		// accepted, but older than the timeout: the filter reports inaccurate
		assertTrue(filter.useLocation(fix(0, 20, now - 20000)));
		// 200 m is over the limit, and only 5 s have passed since the accepted fix, less than the
		// 10 s timeout.
		assertFalse("inaccurate", filter.useLocation(fix(100, 200, now - 15000)));
		// 500 ms after the accepted fix, under the 1 s interval, although it is accurate and 100 m
		// away.
		assertFalse("too soon", filter.useLocation(fix(100, 20, now - 19500)));
		// 3 m from the accepted fix, under the 5 m minimum.
		assertFalse("too near", filter.useLocation(fix(3, 20, now - 15000)));
		assertEquals(BB_LOCATION_FILTER_STATUS.INACCURATE, filter.getLocationFilterStatus());
		// an inaccurate fix is used once the timeout has passed since the last accepted one
		assertTrue("timed out", filter.useLocation(fix(100, 200, now - 5000)));
		assertEquals(Arrays.asList(BB_LOCATION_FILTER_STATUS.INACCURATE, BB_LOCATION_FILTER_STATUS.ACCURATE), statuses);
	}
}
