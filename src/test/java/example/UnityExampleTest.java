/*
 * Runs a Robolectric test that sets up a simulated phone, opens a plain Activity as
 * UnityPlayer.currentActivity with a full-size FrameLayout handed to BBUnityReference, then reads
 * a calls file and runs each line through run. run splits the line into tokens, resolves a
 * constructor or method by reflection through find and convert, invokes it, drains the main looper
 * and calls host, then prints the result. host keeps the activities list in step with what the
 * current activity starts or finishes. The objects map holds named results and the key "activity",
 * which host resets to the top activity.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbmap.osmdroidmap.ShadowZoomButtonsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;

/**
 * Does a Unity game's and Android's part and no more: the app starts from the manifest (Robolectric
 * does that) on a device with what a phone has, an Activity starts as UnityPlayer.currentActivity
 * with a FrameLayout for the map, then the calls in a text file run as Unity makes them and each
 * return value is printed. As a device does, the current activity's window is drawn while time
 * passes, started activities are launched and their results handed back.
 * Run: mvn -B test -Dtest=UnityExampleTest -Dcalls=FILE (without -Dcalls: calls.txt beside this class).
 * The file syntax is in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class UnityExampleTest {

	/**
	 * A token is a double-quoted run, taken without its quotes and so able to hold spaces or be
	 * empty, or else any run of non-space characters: a.b "x y" 3 gives a.b, x y and 3.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/**
	 * Filled by "name =" lines and read back by $name arguments; a null result is stored too, so
	 * $name then converts to null.
	 */
	private final Map<String, Object> objects = new HashMap<>();

	/** A launched activity, the activity that started it and how. */
	private static class Launched {
		final ActivityController<? extends Activity> controller;
		final Activity starter;
		/**
		 * Null for the first activity; otherwise the recorded start, whose intent and requestCode
		 * host uses to hand back a result.
		 */
		final IntentForResult started;

		Launched(ActivityController<? extends Activity> controller, Activity starter, IntentForResult started) {
			this.controller = controller;
			this.starter = starter;
			this.started = started;
		}
	}

	/** The activities on the screen, the current one last. */
	private final List<Launched> activities = new ArrayList<>();

	@Test
	public void runCalls() throws Exception {
		phone();
		ActivityController<Activity> unity = Robolectric.buildActivity(Activity.class).setup();
		activities.add(new Launched(unity, null, null));
		Activity activity = unity.get();
		objects.put("activity", activity);
		UnityPlayer.currentActivity = activity;
		FrameLayout mapParent = new FrameLayout(activity);
		activity.addContentView(mapParent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		BBUnityReference.setMapParentView(mapParent);
		try {
			// An empty or absent calls property falls back to calls.txt on the classpath beside
			// this class.
			String file = System.getProperty("calls", "");
			String text = !file.isEmpty() ? Files.readString(Path.of(file))
					: new String(UnityExampleTest.class.getResourceAsStream("calls.txt").readAllBytes(), StandardCharsets.UTF_8);
			// \R matches any line break, so CRLF files split the same; lines are trimmed before
			// blank lines and # lines are skipped.
			for (String line : text.split("\\R")) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					run(line);
				}
			}
		} finally {
			// Cleared in finally so that a failing line does not leave the static references
			// holding this test's activity and view.
			UnityPlayer.currentActivity = null;
			BBUnityReference.setMapParentView(null);
		}
	}

	/** Runs one line: sleep MS, [name =] new Class args, [name =] Class.method args, [name =] object.method args. */
	private void run(String line) throws Exception {
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(line);
		while (m.find()) {
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		// sleep and tap are checked before assignments are parsed, so they cannot be named, and
		// sleep prints nothing.
		if (tokens.get(0).equals("sleep")) {
			sleep(Long.parseLong(tokens.get(1)));
			return;
		}
		if (tokens.get(0).equals("tap")) {
			tap(Float.parseFloat(tokens.get(1)), Float.parseFloat(tokens.get(2)));
			System.out.println(line);
			return;
		}
		String name = null;
		// size > 2 keeps a two-token line such as "x =" from being read as an assignment; "x =
		// a.b" leaves the tokens [a.b].
		if (tokens.size() > 2 && tokens.get(1).equals("=")) {
			name = tokens.get(0);
			tokens = tokens.subList(2, tokens.size());
		}
		Object target = null;
		Executable executable;
		List<String> args;
		if (tokens.get(0).equals("new")) {
			args = tokens.subList(2, tokens.size());
			executable = find(Class.forName(tokens.get(1)).getConstructors(), false, args);
		} else {
			// The last dot splits receiver from method: android.os.SystemClock.uptimeMillis gives
			// the class android.os.SystemClock and the method uptimeMillis.
			int dot = tokens.get(0).lastIndexOf('.');
			target = objects.get(tokens.get(0).substring(0, dot));
			// A stored name wins over a class of the same name; getMethods lists only public
			// methods, inherited ones included.
			Class<?> type = target != null ? target.getClass() : Class.forName(tokens.get(0).substring(0, dot));
			List<Method> methods = new ArrayList<>();
			for (Method method : type.getMethods()) {
				if (method.getName().equals(tokens.get(0).substring(dot + 1))) {
					methods.add(method);
				}
			}
			args = tokens.subList(1, tokens.size());
			// With no target, only static overloads qualify, since invoke needs an instance for
			// the others.
			executable = find(methods.toArray(new Executable[0]), target == null, args);
		}
		Object result;
		try {
			// The arguments are converted again because find keeps no values; a $name is looked up
			// in objects at this moment.
			result = executable instanceof Method ? ((Method) executable).invoke(target, convert(executable, args))
					: ((Constructor<?>) executable).newInstance(convert(executable, args));
		} catch (InvocationTargetException e) {
			// The called code's own exception is rethrown with the line as its message, which ends
			// the run.
			throw new IllegalStateException(line, e.getCause());
		}
		// Posted main-thread work runs first, then host launches any activity the call started,
		// before the result is stored and printed.
		shadowOf(Looper.getMainLooper()).idle();
		host();
		if (name != null) {
			objects.put(name, result);
		}
		// Void methods print only the line; an array prints its length and then each element as "
		// [0] ...", and anything else prints through string concatenation, so null shows as null.
		if (executable instanceof Method && ((Method) executable).getReturnType() == void.class) {
			System.out.println(line);
		} else if (result != null && result.getClass().isArray()) {
			System.out.println(line + " -> " + Array.getLength(result) + " elements");
			for (int i = 0; i < Array.getLength(result); i++) {
				System.out.println("  [" + i + "] " + Array.get(result, i));
			}
		} else {
			System.out.println(line + " -> " + result);
		}
	}

	/** The first overload (static ones only when asked) whose parameter count matches and whose arguments convert. */
	private Executable find(Executable[] candidates, boolean onlyStatic, List<String> args) {
		for (Executable candidate : candidates) {
			// Candidates are tried in the order reflection returns them, which is unspecified, so
			// when two overloads both accept the arguments either may be picked.
			if (candidate.getParameterCount() == args.size() && (!onlyStatic || Modifier.isStatic(candidate.getModifiers()))) {
				try {
					convert(candidate, args);
					return candidate;
				} catch (IllegalArgumentException e) {
					// try the next overload
				}
			}
		}
		throw new IllegalArgumentException("none of " + Arrays.toString(candidates) + " takes " + args);
	}

	private Object[] convert(Executable executable, List<String> args) {
		Class<?>[] types = executable.getParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			values[i] = convert(args.get(i), types[i]);
		}
		return values;
	}

	/** One argument as the parameter type: $name is a stored object, lists are comma-separated. */
	private Object convert(String arg, Class<?> type) {
		// A $name that is not stored falls through to the plain conversions, so "$x" can still be
		// a String; a stored value of the wrong type reaches the exception.
		if (arg.startsWith("$") && objects.containsKey(arg.substring(1))) {
			Object value = objects.get(arg.substring(1));
			if (value == null || type.isInstance(value)) {
				return value;
			}
		} else if (type == String.class) {
			return arg;
		} else if (type == int.class || type == Integer.class) {
			// NumberFormatException is an IllegalArgumentException, so find treats a non-number as
			// a mismatch and moves on to the next overload.
			return Integer.valueOf(arg);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(arg);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(arg);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(arg);
		} else if ((type == boolean.class || type == Boolean.class) && (arg.equals("true") || arg.equals("false"))) {
			return Boolean.valueOf(arg);
		} else if (type == String[].class) {
			// An empty argument, written "", gives an empty array instead of one empty string;
			// "a,b" gives [a, b].
			return arg.isEmpty() ? new String[0] : arg.split(",");
		} else if (type == List.class) {
			// Copied into an ArrayList so that the callee can add or remove elements, which the
			// fixed-size Arrays.asList list does not allow.
			return new ArrayList<>(Arrays.asList(arg.isEmpty() ? new String[0] : arg.split(",")));
		}
		throw new IllegalArgumentException(arg + " is no " + type.getName());
	}

	/** Lets the main looper and the background threads run for ms milliseconds of real time, drawing the window at each tick. */
	private void sleep(long ms) throws Exception {
		long start = System.currentTimeMillis();
		// Each pass sleeps 10 ms, then advances the looper by the real time since the last pass,
		// capped at ms: for sleep 25 with passes ending at 11, 22 and 33 ms, it advances 11, 11
		// and 3 ms.
		for (long done = 0; done < ms; ) {
			Thread.sleep(10);
			long now = Math.min(ms, System.currentTimeMillis() - start);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
			done = now;
			// Drawing the decor view into a throwaway bitmap makes its views draw; a window not
			// yet laid out has zero size and is skipped, since createBitmap rejects zero
			// dimensions.
			View window = current().getWindow().getDecorView();
			if (window.getWidth() > 0 && window.getHeight() > 0) {
				window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			host();
		}
	}

	/** A finger on the current activity's window at x, y: down, then up. */
	private void tap(float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		// Both events share the down time, and the looper advances 50 ms between them so that
		// delayed touch handling sees time pass.
		current().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		current().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		host();
	}

	private Activity current() {
		return activities.get(activities.size() - 1).controller.get();
	}

	/**
	 * The device's part: each started activity is launched with its intent and becomes the current
	 * one, its surfaces are created; a finished one goes, handing its result to its starter.
	 */
	private void host() throws Exception {
		IntentForResult started;
		// Only starts recorded on the current activity are seen; each launch becomes current, so
		// whatever it starts during setup is found on the next pass.
		while ((started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
			Activity starter = current();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup();
			activities.add(new Launched(controller, starter, started));
			// surfaceCreated is called by hand on each SurfaceView's callbacks so that code
			// waiting for its surface goes on.
			surfacesCreated(controller.get().getWindow().getDecorView());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// i > 0 keeps the first activity from ever being removed; the scan starts from the top so
		// that the newest finished activity goes first.
		for (int i = activities.size() - 1; i > 0; i--) {
			Launched launched = activities.get(i);
			Activity activity = launched.controller.get();
			if (activity.isFinishing()) {
				activities.remove(i);
				// Paused before the result goes to its starter, then stopped and destroyed
				// afterwards.
				launched.controller.pause();
				// A negative requestCode marks a plain start with no result expected; otherwise
				// the starter receives the finished activity's result code and intent in
				// onActivityResult.
				if (launched.started.requestCode >= 0) {
					shadowOf(launched.starter).receiveResult(launched.started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
				launched.controller.stop().destroy();
				shadowOf(Looper.getMainLooper()).idle();
				// Starts over after one removal, since delivering a result or destroying an
				// activity can start or finish others and leave the indices stale.
				host();
				return;
			}
		}
		objects.put("activity", current());
	}

	private static void surfacesCreated(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			// The callbacks are copied first, so that a callback adding or removing callbacks does
			// not disturb the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfacesCreated(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** What a phone has from the start: storage, a battery, two cameras, the sensors, the manifest's permissions. */
	private static void phone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A sticky broadcast, so registering for ACTION_BATTERY_CHANGED returns it at once: level
		// 80 of scale 100, discharging, temperature 250 in tenths of a degree, so 25.0 °C.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		// Camera 0 faces back with orientation 90 and camera 1 faces front with 270; each gets a
		// 1920x1080 high and a 176x144 low camcorder profile.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
					10, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30, 1920, 1080,
					MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2, CamcorderProfile.QUALITY_HIGH));
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
					10, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000, 30, 176, 144,
					MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1, CamcorderProfile.QUALITY_LOW));
		}
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
		}
		// Grants the permissions the manifest requests, so that permission checks in the called
		// code pass without a dialog.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}
}
