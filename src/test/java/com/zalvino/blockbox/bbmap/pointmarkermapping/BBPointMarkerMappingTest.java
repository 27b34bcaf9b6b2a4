/*
 * Tests the static registry of point marker mapping rules. One test checks that a matching rule
 * shapes a point's marker and that removing the rule brings back the defaults. The other checks
 * that the default comparator is antisymmetric and compares values rather than Integer identity.
 * It also checks that rules added and removed in shuffled orders are all found and removed.
 * tearDown clears the shared rule list so no rule reaches another test.
 */
package com.zalvino.blockbox.bbmap.pointmarkermapping;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.zalvino.blockbox.bbmap.BBMarker;
import com.zalvino.blockbox.bbpoint.BBPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BBPointMarkerMappingTest {

	@After
	public void tearDown() {
		BBPointMarkerMapping.getMappingRules().clear();
	}

	/**
	 * A one-entry map from player type to its triggerable flag.
	 */
	private static Map<Integer, Boolean> map(int playerType, boolean value) {
		Map<Integer, Boolean> m = new HashMap<Integer, Boolean>();
		m.put(playerType, value);
		return m;
	}

	/**
	 * Only the point type, the triggerable map and the z-index vary between these rules; every
	 * other argument is fixed.
	 */
	private static BBPointMarkerMappingRule rule(Integer type, Map<Integer, Boolean> triggerable, int zIndex) {
		return BBPointMarkerMappingRule.initPointMarkerMappingRule(type, triggerable, null, null,
				zIndex, true, false, null, 0, 0, 7);
	}

	// A rule gives a point's marker its look; once removed, markers keep the defaults.
	@Test
	public void ruleGivesMarkerItsLookAndRemovingTakesItAway() {
		Bitmap icon = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		BBPointMarkerMappingRule rule = BBPointMarkerMappingRule.initPointMarkerMappingRule(
				3, map(1, true), null, null, 5, false, true, icon, 20, 10, 4);
		BBPointMarkerMapping.addRule(rule);

		BBPoint point = BBPoint.initPoint(3, "p1");
		BBMarker marker = BBMarker.initMarker(point);
		assertEquals(1, marker.getZIndex());	// not yet triggerable for player type 1
		// The marker built before this call changes to the rule's look once the point becomes
		// triggerable for player type 1.
		point.setTriggerableFor(1, true);
		assertEquals(5, marker.getZIndex());
		assertFalse(marker.isVisible());
		assertTrue(marker.isClickable());
		assertSame(icon, marker.getMarkerIcon().getIconBitmap());
		// The anchor 4 comes from the rule; the icon's own size arguments are not checked.
		assertEquals(4, marker.getMarkerIcon().getAnchorPoint());

		BBPointMarkerMapping.removeRule(rule);
		BBMarker other = BBMarker.initMarker(point);
		assertEquals(1, other.getZIndex());
		assertTrue(other.isVisible());
		// With no rule, a marker gets z-index 1 and is visible but not clickable.
		assertFalse(other.isClickable());
	}

	// Rules alike in count and sizes must still get a consistent order, and equal values
	// (not the same Integer objects) must count as equal, or removeRule misses rules.
	@Test
	public void rulesAreFoundAndRemovedInAnyOrder() {
		List<BBPointMarkerMappingRule> rules = new ArrayList<BBPointMarkerMappingRule>();
		// Each spec is {point type, player type, triggerable flag}; 300 appears twice, boxed into
		// separate Integer objects with equal values.
		int[][] specs = {{1, 1, 1}, {2, 1, 1}, {1, 2, 1}, {1, 1, 0}, {300, 1, 1}, {300, 2, 0}, {0, 0, 1}};
		for (int[] s : specs) {
			rules.add(rule(new Integer(s[0]), map(s[1], s[2] == 1), 2));
		}
		BBPointMarkerMappingRuleDefaultComparator c = new BBPointMarkerMappingRuleDefaultComparator();
		for (BBPointMarkerMappingRule a : rules) {
			for (BBPointMarkerMappingRule b : rules) {
				// Holds for every ordered pair, including a rule against itself, where both sides
				// are 0.
				assertEquals(Integer.signum(c.compare(a, b)), -Integer.signum(c.compare(b, a)));
			}
		}
		// The new rule equals rules.get(4), spec {300, 1, 1}, in values but has z-index 9, not 2,
		// and still compares 0, so z-index does not enter this order.
		assertEquals(0, c.compare(rule(new Integer(300), map(1, true), 9), rules.get(4)));

		// The fixed seed 31 makes the 20 shuffled orders the same on every run.
		Random random = new Random(31);
		for (int round = 0; round < 20; round++) {
			Collections.shuffle(rules, random);
			for (BBPointMarkerMappingRule r : rules) BBPointMarkerMapping.addRule(r);
			// All seven rules stay; none is merged with another as a duplicate.
			assertEquals(rules.size(), BBPointMarkerMapping.getMappingRules().size());
			Collections.shuffle(rules, random);
			for (BBPointMarkerMappingRule r : rules) {
				assertTrue(BBPointMarkerMapping.getMappingRules().contains(r));
				BBPointMarkerMapping.removeRule(r);
				assertFalse(BBPointMarkerMapping.getMappingRules().contains(r));
			}
			// Every rule must be gone after each round, so the next round adds to an empty list.
			assertTrue(BBPointMarkerMapping.getMappingRules().isEmpty());
		}
	}
}
