package bml.prods.instasave.rest.requestcache;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import bml.prods.instasave.model.IGResponse;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Caches API responses as serialized strings in SharedPreferences, keyed by request.
 */
public class RequestCache {
    /**
     * Two days in milliseconds: 1000 * 60 * 60 * 24 * 2 = 172800000, which still fits in int
     * arithmetic.
     */
    public static final long CACHE_ENTRY_LIFETIME = 1000 * 60 * 60 * 24 * 2;
    private SharedPreferences preferences;
    private CacheElementSerializer cacheElementSerializer;

    public RequestCache(SharedPreferences pref, CacheElementSerializer serializer) {
        // inject dependencies
        this.preferences = pref;
        this.cacheElementSerializer = serializer;

        // check for serial version uid and clear or trim cache
        if (CacheElement.serialVersionUID > preferences.getLong("lastSerialVersionUID", 0)) {
            clearCache();
            preferences.edit().putLong("lastSerialVersionUID", CacheElement.serialVersionUID).apply();
        } else {
            trimCache();
        }
    }

    /**
     * checks if a given key is in the cache
     */
    public boolean hasCacheFor(String key) {
        // True even if the stored string can no longer be deserialized.
        return preferences.getString(key, null) != null;
    }

    /**
     * get Object from preferences cache for a given key
     *
     * @return either the corresponding object for a given key or null if the entry doesnt exist
     * or is not deserialzable
     */
    public IGResponse getFromCache(String key) {
        if (key == null) {
            return null;
        }
        IGResponse data = null;

        String serializedString = preferences.getString(key, null);
        if (serializedString != null) {
            // A broken entry yields null and stays in preferences until the next trim.
            try {
                CacheElement element = cacheElementSerializer.deserialize(serializedString);
                data = element.data;
            } catch (Exception e) {
            }
        }

        return data;
    }

    /**
     * add Resource to the preferences cache for a given key
     */
    public void addToCache(String key, IGResponse data) {
        if (key == null || data == null)
            return;
        // The time stamp set here is what trimCache compares against the lifetime.
        CacheElement element = new CacheElement(data, System.currentTimeMillis());

        //serialize CacheElement
        String serializedString = null;
        try {
            serializedString = cacheElementSerializer.serialize(element);
        } catch (Exception e) {
            // If serialization fails, nothing is stored and any older entry for the key is kept.
            return;
        }
        preferences.edit().putString(key, serializedString).apply();
    }

    /**
     * clears the cache by removing all string entries from preferences
     */
    public void clearCache() {
        Editor editor = preferences.edit();
        Map<String, ?> all = preferences.getAll();
        for (String key : all.keySet()) {
            // Cache entries are the string preferences, so the stored serial version survives.
            if (all.get(key) instanceof String)
                editor.remove(key);
        }
        editor.apply();
    }

    /**
     * deletes all string entries from preferences which are older than CACHE_ENTRY_LIFETIME
     * or corrupted
     */
    public void trimCache() {
        // Checks every string preference, not only "http" keys, so other string settings fail to
        // deserialize and are removed too.
        long currentTime = System.currentTimeMillis();
        Map<String, ?> all = preferences.getAll();
        Set<? extends Entry<String, ?>> entries = all.entrySet();
        ArrayList<String> remove = new ArrayList<>();
        CacheElement element = null;

        for (Entry<String, ?> e : entries) {
            // Non-string preferences, such as the stored serial version, are never cache entries.
            if (!(e.getValue() instanceof String))
                continue;
            try {
                element = cacheElementSerializer.deserialize((String) e.getValue());
            } catch (Exception ex) {
                remove.add(e.getKey());
                continue;
            }

            // An entry expires once its age reaches the lifetime, for example 172800000 ms after
            // it was stored.
            if (currentTime >= (element.time + CACHE_ENTRY_LIFETIME)) {
                remove.add(e.getKey());
            }
        }

        // Removals are collected first and applied in one edit, so the map from getAll is not
        // changed while it is being read.
        Editor editor = preferences.edit();
        for (String key : remove) {
            editor.remove(key);
        }
        remove.clear();
        editor.apply();
    }
}
