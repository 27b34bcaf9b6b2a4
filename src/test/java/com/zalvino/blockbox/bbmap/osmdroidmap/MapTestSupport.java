package com.zalvino.blockbox.bbmap.osmdroidmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbmap.BBMapStatic;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.osmdroid.tileprovider.MapTile;
import org.robolectric.Robolectric;

/**
 * The map tests' window: an activity whose content is the map's parent view, as the Unity example
 * sets it. Robolectric draws no frames by itself, and osmdroid scrolls and refreshes its
 * projection only while drawing, so frame() draws the window.
 */
public class MapTestSupport {

	public final FrameLayout parent;
	final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	final PrintStream out = System.out;

	public MapTestSupport() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
		activity.setContentView(parent);
		BBUnityReference.setMapParentView(parent);
		// UnityPlayer's stand-in prints what it sends to Unity
		System.setOut(new PrintStream(unity, true));
	}

	BBOSMDroidMap map() {
		frame(0);
		return (BBOSMDroidMap) BBMapStatic.getInstance();
	}

	public void frame(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		View root = parent.getRootView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Frames until the map view holds the tile, for at most 5 s. */
	Drawable tile(int zoom, int x, int y) throws InterruptedException {
		Drawable tile = null;
		for (int i = 0; i < 50 && tile == null; i++) {
			Thread.sleep(100);
			frame(0);
			tile = map().getMapView().getTileProvider().getMapTile(new MapTile(zoom, x, y));
		}
		return tile;
	}

	/** A finger down and up on the map view, then the wait for a single tap to be confirmed. */
	void tap(float x, float y) {
		View view = map().getMapView();
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame(500);
	}

	String unityMessages() {
		return unity.toString();
	}

	public void close() {
		System.setOut(out);
		if (BBMapStatic.getInstance() != null) {
			BBMapStatic.destroy();
		}
		BBUnityReference.setMapParentView(null);
		BBUnityReference.setMapDummyPositionProvider(null);
	}
}
