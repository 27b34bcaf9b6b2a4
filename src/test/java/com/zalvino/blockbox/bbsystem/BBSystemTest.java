/*
 * Tests the app, device, memory, battery and network wrappers against state supplied by
 * Robolectric: sticky battery broadcasts, shadow connectivity and telephony services, and
 * ShadowBuild. unity() captures standard out around a runnable, since bridge messages to Unity
 * appear there as UnitySendMessage lines. The battery and network tests put the static
 * current-value fields of BBBattery and BBNetwork back to -1 or null, so values left by one test
 * do not carry into another. Screen records receivers per context, so a test can check which
 * context a receiver was unregistered from.
 */
package com.zalvino.blockbox.bbsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalvino.blockbox.bbsystem.unity.BBAppUnity;
import com.zalvino.blockbox.bbsystem.unity.BBBatteryUnity;
import com.zalvino.blockbox.bbsystem.unity.BBDeviceUnity;
import com.zalvino.blockbox.bbsystem.unity.BBMemoryUnity;
import com.zalvino.blockbox.bbsystem.unity.BBNetworkUnity;
import com.zalvino.blockbox.bbsystem.unity.BBSystemUnity;
import com.zalvino.blockbox.unity.IBBBatteryListenerBridge;
import com.zalvino.blockbox.unity.IBBNetworkListenerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BBSystemTest {

	final Context context = RuntimeEnvironment.getApplication();

	void battery(int status, int level) {
		// The scale is 200, so the level passed is twice the percentage: 90 reads as 45 and 200 as
		// 100; sticky, so a receiver registered later still gets the latest one.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200));
		// Delivers the broadcast to registered receivers before the caller reads any state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void network(int type, NetworkInfo.State state) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
	}

	/** What the runnable sends to Unity. */
	static String unity(Runnable runnable) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The finally restores standard out even if the runnable throws.
			runnable.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void appDeviceSystemAndMemoryInformation() {
		battery(BatteryManager.BATTERY_STATUS_FULL, 200);
		assertEquals("1.0", BBAppUnity.getVersion());
		assertEquals("portrait", BBAppUnity.getOrientation());
		assertEquals("en-US", BBAppUnity.getLocale());
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("Phone 7");
		// Manufacturer "acme" and model "Phone 7" give "Acme Phone 7": the manufacturer's first
		// letter is capitalised and a space joins the two.
		assertEquals("Acme Phone 7", BBDeviceUnity.getModel());
		assertEquals(320, BBDeviceUnity.getScreenWidth());
		assertTrue(BBMemoryUnity.getTotalMemory() > 0 && BBMemoryUnity.getUsedMemory() > 0);
		// The used and free percentages must add up to 100 within one point, which leaves room for
		// rounding.
		assertEquals(100.0, BBMemoryUnity.getUsedMemoryPercentage() + BBMemoryUnity.getFreeMemoryPercentage(), 1.0);
		assertEquals(Runtime.getRuntime().availableProcessors(), BBMemoryUnity.getAvailableProcessors());

		Map<String, String> state = BBSystemUnity.getFullSystemState();
		assertEquals("1.0", state.get("appVersion"));
		// A FULL battery status is reported as "Plugged", and level 200 of scale 200 as "100".
		assertEquals("Plugged", state.get("batteryState"));
		assertEquals("100", state.get("batteryLevel"));
		assertTrue(state.toString(), Long.parseLong(state.get("totalMemory")) > 0);
		// The string form writes each entry as "key: value; ".
		assertTrue(BBSystemUnity.getFullSystemStateString().contains("batteryLevel: 100; "));
	}

	@Test
	public void batteryStateAndLevelReachUnityOnChange() {
		battery(BatteryManager.BATTERY_STATUS_CHARGING, 90);
		assertEquals(BB_BATTERY_STATE.PLUGGED, BBBatteryUnity.getBatteryState());
		// Level 90 of scale 200 gives 45.
		assertEquals(45, BBBatteryUnity.getBatteryLevel());
		IBBBatteryListenerBridge bridge = new IBBBatteryListenerBridge();
		bridge.setUnityObject("Battery");
		bridge.setUnityMethodOnBatteryStateChanged("OnState");
		bridge.setUnityMethodOnBatteryLevelChanged("OnLevel");
		BBBatteryUnity.addBatteryListener(bridge);
		try {
			String unity = unity(() -> {
				battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 89);
				// the same state again: only the level is sent
				battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 87);
			});
			// DISCHARGING sends state 0 and level 89 of 200, whose 44.5 comes out as 44;
			// NOT_CHARGING sends no state message, being state 0 again, and level 87 gives 43.
			assertTrue(unity, unity.contains("UnitySendMessage Battery.OnState(0)\nUnitySendMessage Battery.OnLevel(44)\nUnitySendMessage Battery.OnLevel(43)\n"));
			// Splitting on "OnState" and taking one from the piece count gives the number of state
			// messages, which must be one.
			assertEquals(1, unity.split("OnState").length - 1);
		} finally {
			BBBatteryUnity.removeBatteryListener(bridge);
			// Puts the last-seen level and state back to -1 so this test's values do not carry
			// into the next.
			BBBattery.mCurrentBatteryLevel = BBBattery.mCurrentBatteryState = -1;
		}

		// listeners added from two screens: the receiver leaves the screen it was registered on
		Screen first = new Screen();
		BBBattery.addBatteryListener(bridge, first);
		BBBattery.addBatteryListener(bridge, new Screen());
		BBBattery.removeBatteryListener(bridge);
		BBBattery.removeBatteryListener(bridge);
		// The list is empty only if the receiver registered through first was also unregistered
		// through first.
		assertTrue(first.receivers.isEmpty());
		BBBattery.mCurrentBatteryLevel = BBBattery.mCurrentBatteryState = -1;
	}

	/** A screen's context, which like Android's unregisters only the receivers it registered. */
	class Screen extends ContextWrapper {
		/**
		 * Receivers registered through this context, in the order they were added.
		 */
		final List<BroadcastReceiver> receivers = new ArrayList<>();
		Screen() { super(context); }
		public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			receivers.add(receiver);
			return super.registerReceiver(receiver, filter);
		}
		public void unregisterReceiver(BroadcastReceiver receiver) {
			// Throws, as Android does, for a receiver this context never registered, so
			// unregistering through the wrong Screen fails the test.
			if (!receivers.remove(receiver)) throw new IllegalArgumentException("Receiver not registered");
			super.unregisterReceiver(receiver);
		}
	}

	@Test
	public void networkStateAndTypeReachUnityOnChange() {
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
		assertTrue(BBNetworkUnity.isConnected());
		assertEquals(BB_NETWORK_TYPE.WIFI, BBNetworkUnity.getNetworkType());
		assertEquals(BB_NETWORK_STATE.CONNECTED, BBNetworkUnity.getNetworkState());
		assertEquals("Carrier", BBNetworkUnity.getCarrier());
		IBBNetworkListenerBridge bridge = new IBBNetworkListenerBridge();
		bridge.setUnityObject("Network");
		bridge.setUnityMethodOnConnectedChanged("OnConnected");
		bridge.setUnityMethodOnNetworkTypeChanged("OnType");
		bridge.setUnityMethodOnNetworkStateChanged("OnState");
		BBNetworkUnity.addNetworkListener(bridge);
		try {
			String unity = unity(() -> {
				// The first broadcast reports the connected WIFI network set up above.
				context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				shadowOf(Looper.getMainLooper()).idle();
				network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
				context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				shadowOf(Looper.getMainLooper()).idle();
			});
			// WIFI connected reports 1, type 0 and state 0; MOBILE disconnected reports 0, type 1
			// and state 1; endsWith requires these six messages, in this order, to be the last
			// ones printed.
			assertTrue(unity, unity.endsWith("UnitySendMessage Network.OnConnected(1)\nUnitySendMessage Network.OnType(0)\nUnitySendMessage Network.OnState(0)\n"
					+ "UnitySendMessage Network.OnConnected(0)\nUnitySendMessage Network.OnType(1)\nUnitySendMessage Network.OnState(1)\n"));
		} finally {
			BBNetworkUnity.removeNetworkListener(bridge);
			BBNetwork.mCurrentIsConnected = null;
			// The cached connection values go back to null and -1 so the next test starts from no
			// known state.
			BBNetwork.mCurrentNetworkType = BBNetwork.mCurrentNetworkState = -1;
		}
	}
}
