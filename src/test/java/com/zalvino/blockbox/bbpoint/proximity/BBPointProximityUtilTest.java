/*
 * Tests proximity reports between the current player and one activated, triggerable point. setUp
 * builds the player, the shop point and a util with a 50 m radius and a 20 m leave margin, and
 * records each listener call as a string. walkTo places the player at a given distance from the
 * shop on bearing 45 and runs one check. The tests walk in and out and count events under the
 * enter, leave and repeat-time rules.
 */
package com.zalvino.blockbox.bbpoint.proximity;

import static org.junit.Assert.assertEquals;

import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bbpoint.BBPlayer;
import com.zalvino.blockbox.bbpoint.BBPlayerCollection;
import com.zalvino.blockbox.bbpoint.BBPoint;
import com.zalvino.blockbox.bbpoint.BB_POINT_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BBPointProximityUtilTest {

	/**
	 * Each entry reads "<player id> at <point id> <activated> <triggered>".
	 */
	private final List<String> events = new ArrayList<>();
	private BBPlayer me;
	private BBPoint shop;
	private Set<BBPoint> points;

	/** Radius 50 m, left only beyond 50 + 20 m, repeated after minTimeDelta ms. */
	private BBPointProximityUtil setUp(int minTimeDelta) {
		// walkTo moves this player but checks getCurrentPlayerStatic(), so this player has to be
		// the current one.
		me = BBPlayerCollection.initPlayerCollection().createPlayer(true, "me", null);
		shop = BBPoint.initPoint(BB_POINT_TYPE.POINT_OF_INTEREST, "shop");
		shop.setPosition(BBPosition.initPosition(4.5, 50.25));
		// Player type 0 is the type the shop is made triggerable and activated for.
		shop.setTriggerableFor(0, true);
		shop.setActivatedFor(0, true);
		// The player is in the point set too, yet only the shop is ever returned.
		points = new HashSet<BBPoint>(Arrays.asList(shop, me));
		BBPointProximityUtil util = BBPointProximityUtil.initPointProximityUtil(50, 20, minTimeDelta);
		util.addPointProximityListener((player, point, activated, triggered) ->
				events.add(player.getId() + " at " + point.getId() + " " + activated + " " + triggered));
		return util;
	}

	private Set<BBPoint> walkTo(BBPointProximityUtil util, double metersFromShop) {
		me.setPosition(BBPositionUtil.getPolarPositionFromPosition(shop.getPosition(), metersFromShop, 45));
		// Returns the points this single check reported.
		return util.checkPointProximity(BBPlayerCollection.getCurrentPlayerStatic(), points, null);
	}

	@Test
	public void playerEnteringThePointRadiusIsReportedOnce() {
		BBPointProximityUtil util = setUp(60000);
		// 100 m is outside the 50 m radius, so nothing is reported.
		assertEquals(Collections.emptySet(), walkTo(util, 100));
		assertEquals(Collections.singleton(shop), walkTo(util, 40));
		// The event reports activated true and triggered false for the shop.
		assertEquals(Arrays.asList("me at shop true false"), events);
	}

	@Test
	public void proximityFiresOncePerEnterLeaveOrTimeRule() {
		BBPointProximityUtil util = setUp(60000);
		// Trace: 40 m enters and fires. 30 m stays inside. 60 m is beyond the radius but within 50
		// + 20 = 70 m, so not left. 40 m again fires nothing.
		walkTo(util, 40);
		walkTo(util, 30);
		walkTo(util, 60); // out of the radius, not yet left
		walkTo(util, 40);
		assertEquals("staying near fires once", 1, events.size());
		// 80 m is beyond 70 m, so the player has left, and the next entry fires again.
		walkTo(util, 80); // left
		walkTo(util, 40);
		assertEquals("coming back fires again", 2, events.size());
		// Once the shop is no longer triggerable, even 10 m away reports nothing.
		shop.setTriggerableFor(0, false);
		walkTo(util, 100);
		assertEquals("not triggerable", Collections.emptySet(), walkTo(util, 10));
		assertEquals(2, events.size());

		events.clear();
		// A fresh setUp replaces the player, shop and point set, here with a 100 ms repeat time.
		util = setUp(100);
		walkTo(util, 40);
		walkTo(util, 40);
		// 150 ms exceeds the 100 ms repeat time, so the third check at 40 m fires again; the
		// second one did not, which makes 2 events.
		try { Thread.sleep(150); } catch (InterruptedException e) { /* checked below */ }
		walkTo(util, 40);
		assertEquals("again after the min time delta", 2, events.size());
	}
}
