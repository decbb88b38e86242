package bml.prods.instasave.instagramapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * caches instagram responses; entries older than two days are removed when
 * the cache is created
 */
public class RequestCache {
	/**
	 * element cached to preference control
	 */
	private static class CacheElement implements Serializable {
		private static final long serialVersionUID = 1420672609912364061L;

		public InstagramResponse response;
		public long time;

		private CacheElement(InstagramResponse response, long time) {
			this.response = response;
			this.time = time;
		}
	}

	private static RequestCache instance;
	private SharedPreferences preferences;

	private RequestCache(Context context) {
		preferences = context.getSharedPreferences("RequestCache", Context.MODE_PRIVATE);
		// Entries are trimmed before the version check and the outdated check, which may clear
		// everything anyway.
		trimCache(); // get rid of outdated entries just in case they are there

		// check if serialVersionUID changed, and clean cache if necessary, this
		// indicates a change in the saved file format
		if (InstagramObject.serialVersionUID > preferences.getLong("lastSerialVersionUID", 0)) {
			clearCache();
			preferences.edit().putLong("lastSerialVersionUID", InstagramObject.serialVersionUID).commit();
		}

		// check if cache is outdated
		if (preferences.getBoolean("outdatedCache", true)) {
			// Clears all preferences, stored UID included, then sets the flag false, so this runs
			// only once per fresh store.
			preferences.edit().clear().commit();
			preferences.edit().putBoolean("outdatedCache", false).commit();
		}
	}

	/**
	 * Returns null when the data can't be read or doesn't deserialize, and also for a null object.
	 */
	private CacheElement deserialize(String serialized) {
		byte[] encoded = Base64.decode(serialized, Base64.DEFAULT);
		CacheElement returnElement = null;
		try {
			ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(encoded));
			Object read = input.readObject();
			input.close();
			// A stored object that is not a CacheElement throws ClassCastException, which is not
			// caught here.
			returnElement = read != null ? (CacheElement) read : null;
		} catch (IOException | ClassNotFoundException e) {
		}
		return returnElement;
	}

	public static RequestCache getInstance(Context context) {
		if (instance == null) {
			instance = new RequestCache(context);
		}
		return instance;
	}

	private String serialize(CacheElement elem) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String returnString = null;
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(elem);
			oos.close();
			returnString = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
		}
		return returnString;
	}

	private void trimCache() {
		Time now = new Time();
		now.setToNow();
		long nowInMillis = now.toMillis(true);

		// for each entry in the cache with a expired date, mark it for removal
		Set<? extends Map.Entry<String, ?>> entries = preferences.getAll().entrySet();
		ArrayList<String> removeLater = new ArrayList<>();
		for (Map.Entry<String, ?> elem : entries) {
			// Only String values can be cache entries; the flag and UID values are skipped.
			if (elem.getValue() instanceof String) {
				CacheElement ce = deserialize((String) elem.getValue());
				// 172800000 ms = 2 days × 24 h × 3600 s × 1000. Entries that won't deserialize are
				// kept.
				if (ce != null && nowInMillis >= ce.time + 172800000) { // two days
					removeLater.add(elem.getKey());
				}
			}
		}

		// remove entries that are marked for removal
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : removeLater) {
			editor.remove(key);
		}
		removeLater.clear();
		editor.commit();
	}

	public void addToCache(String url, InstagramResponse response) {
		Time now = new Time();
		now.setToNow();
		String serialized = serialize(new CacheElement(response, now.toMillis(true)));
		// Serialization failure is ignored, so nothing is cached.
		if (serialized != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(url, serialized);
			editor.commit();
		}
	}

	public void clearCache() {
		SharedPreferences.Editor editor = preferences.edit();
		for (String url : preferences.getAll().keySet()) {
			// Cache keys are URLs, so this keeps the flag and UID settings.
			if (url.contains("http")) {
				editor.remove(url);
			}
		}
		editor.commit();
	}

	public InstagramResponse getCachedResponse(String url) {
		String cacheString = preferences.getString(url, null);
		if (cacheString != null) {
			// hasCacheFor reports an entry that won't deserialize as absent, so callers that check
			// it first never reach this with one.
			return deserialize(cacheString).response;
		}
		return null;
	}

	/**
	 * Checks that a key exists and its entry deserializes; entry age is checked only when the
	 * cache is created.
	 */
	public boolean hasCacheFor(String url) {
		String cacheString = preferences.getString(url, null);
		if (cacheString != null && deserialize(cacheString) != null) {
			return true;
		}
		return false;
	}
}
