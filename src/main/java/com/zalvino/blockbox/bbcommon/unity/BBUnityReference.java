/*
 * Keeps process-wide static references that other code sets and reads: a parent view group for a
 * map, a dummy position provider for that map, and an Android Context. Each value stays null until
 * its setter runs, and a later call replaces it for every reader.
 */
package com.zalvino.blockbox.bbcommon.unity;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;

public class BBUnityReference {
	protected static ViewGroup mMapParentView;
	
	protected static IBBDummyPositionProvider mMapDummyPositionProvider;

	public static ViewGroup getMapParentView() {
		return mMapParentView;
	}
	
	public static void setMapDummyPositionProvider(
			IBBDummyPositionProvider mapDummyPositionProvider) {
		mMapDummyPositionProvider = mapDummyPositionProvider;
	}
	
	public static IBBDummyPositionProvider getMapDummyPositionProvider() {
		return mMapDummyPositionProvider;
	}
	
	public static void setMapParentView(ViewGroup mapParentView) {
		BBUnityReference.mMapParentView = mapParentView;
	}
	
	
	/***********************************************************************
	 * Context
	 ***********************************************************************/

	private static Context mContext;

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Also hands the same context to BBLog, so logging and callers of getContext share one
	 * instance.
	 */
	public static void setContext(Context context) {
		mContext = context;
		BBLog.setContext(context);
	}
}
