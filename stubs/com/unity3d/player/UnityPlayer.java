package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which only a Unity game provides. It holds the
 * game's current activity and prints each message sent to the game on standard output.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		System.out.println("UnitySendMessage " + object + "." + method + "(" + message + ")");
	}
}
