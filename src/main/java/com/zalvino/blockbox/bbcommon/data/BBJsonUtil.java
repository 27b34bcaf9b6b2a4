/*
 * Moves JSON between files and Java collections. readJsonFile and writeJsonFile carry UTF-8 text
 * to and from disk, logging IO errors instead of throwing them. toMap and toJSON walk nested
 * structures recursively through fromJSONValue and toJSONValue, so JSON objects, arrays and null
 * become Map, List and Java null and back again. toStringMap is a flat variant that turns each
 * value into a string. Maps are built as LinkedHashMaps, so they keep the order of the
 * JSONObject's key iterator.
 */
package com.zalvino.blockbox.bbcommon.data;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON files and converts between JSON objects and maps.
 */
public class BBJsonUtil {
	protected static final String TAG = BBJsonUtil.class.getSimpleName();

	// Returns the whole text of the file, or null when it can't be read.
	public static String readJsonFile(File file)
	{
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length before reading. The loop fills it in steps
			// because a single read may return fewer bytes than asked.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int count = in.read(data, read, data.length - read);
				// A negative count means end of stream, for example when the file shrank after its
				// length was taken; only the bytes actually read are then decoded.
				if (count < 0) {
					break;
				}
				read += count;
			}
			return new String(data, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			BBLog.error(TAG, "unable to read json file " + file, e);
			// Callers get null on any read error and must check for it before parsing.
			return null;
		}
	}

	public static void writeJsonFile(File file, String json)
	{
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A failed write is only logged; the caller gets no error back.
			BBLog.error(TAG, "unable to write json file " + file, e);
		}
	}

	// Every value is taken as its string form.
	public static Map<String, String> toStringMap(JSONObject json)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// isNull is checked first so that a JSON null or a missing key comes out as Java null
			// rather than as text; {"a":1,"b":null} becomes a="1", b=null.
			result.put(key, json.isNull(key) ? null : json.optString(key));
		}
		return result;
	}

	// Nested objects become maps, arrays lists and JSONObject.NULL null; numbers stay as parsed.
	public static Map<String, Object> toMap(JSONObject json) throws JSONException
	{
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			result.put(key, fromJSONValue(json.get(key)));
		}
		return result;
	}

	protected static Object fromJSONValue(Object value) throws JSONException
	{
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJSONValue(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL is a single sentinel object, so it is compared by identity; strings,
		// numbers and booleans pass through unchanged.
		return value == JSONObject.NULL ? null : value;
	}

	// The reverse of toMap: nested maps become objects, lists and arrays become JSON arrays.
	public static JSONObject toJSON(Map<String, ?> map) throws JSONException
	{
		JSONObject result = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			result.put(entry.getKey(), toJSONValue(entry.getValue()));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	protected static Object toJSONValue(Object value) throws JSONException
	{
		if (value instanceof Map) {
			// The cast is unchecked, so a nested map's keys must be Strings or toJSON fails with
			// ClassCastException when it reads them.
			return toJSON((Map<String, ?>) value);
		}
		if (value instanceof Iterable) {
			JSONArray array = new JSONArray();
			for (Object item : (Iterable<?>) value) {
				array.put(toJSONValue(item));
			}
			return array;
		}
		// null becomes JSONObject.NULL because JSONObject.put with null would drop the key.
		// Everything else goes through JSONObject.wrap.
		return value == null ? JSONObject.NULL : JSONObject.wrap(value);
	}
}
