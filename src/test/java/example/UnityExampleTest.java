package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;

/**
 * Does a Unity game's part and no more: the app starts from the manifest (Robolectric does that), an
 * Activity starts as UnityPlayer.currentActivity with a FrameLayout for the map, then the calls in a
 * text file run as Unity makes them and each return value is printed.
 * Run: mvn -B test -Dtest=UnityExampleTest -Dcalls=FILE (without -Dcalls: calls.txt beside this class).
 * The file syntax is in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExampleTest {

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final Map<String, Object> objects = new HashMap<>();

	@Test
	public void runCalls() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		FrameLayout mapParent = new FrameLayout(activity);
		activity.addContentView(mapParent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		BBUnityReference.setMapParentView(mapParent);
		try {
			String file = System.getProperty("calls", "");
			String text = !file.isEmpty() ? Files.readString(Path.of(file))
					: new String(UnityExampleTest.class.getResourceAsStream("calls.txt").readAllBytes(), StandardCharsets.UTF_8);
			for (String line : text.split("\\R")) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					run(line);
				}
			}
		} finally {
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
		if (tokens.get(0).equals("sleep")) {
			sleep(Long.parseLong(tokens.get(1)));
			return;
		}
		String name = null;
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
			int dot = tokens.get(0).lastIndexOf('.');
			target = objects.get(tokens.get(0).substring(0, dot));
			Class<?> type = target != null ? target.getClass() : Class.forName(tokens.get(0).substring(0, dot));
			List<Method> methods = new ArrayList<>();
			for (Method method : type.getMethods()) {
				if (method.getName().equals(tokens.get(0).substring(dot + 1))) {
					methods.add(method);
				}
			}
			args = tokens.subList(1, tokens.size());
			executable = find(methods.toArray(new Executable[0]), target == null, args);
		}
		Object result;
		try {
			result = executable instanceof Method ? ((Method) executable).invoke(target, convert(executable, args))
					: ((Constructor<?>) executable).newInstance(convert(executable, args));
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(line, e.getCause());
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (name != null) {
			objects.put(name, result);
		}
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
		if (arg.startsWith("$") && objects.containsKey(arg.substring(1))) {
			Object value = objects.get(arg.substring(1));
			if (value == null || type.isInstance(value)) {
				return value;
			}
		} else if (type == String.class) {
			return arg;
		} else if (type == int.class || type == Integer.class) {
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
			return arg.isEmpty() ? new String[0] : arg.split(",");
		} else if (type == List.class) {
			return new ArrayList<>(Arrays.asList(arg.isEmpty() ? new String[0] : arg.split(",")));
		}
		throw new IllegalArgumentException(arg + " is no " + type.getName());
	}

	/** Lets the main looper and the background threads run for ms milliseconds of real time. */
	private static void sleep(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
