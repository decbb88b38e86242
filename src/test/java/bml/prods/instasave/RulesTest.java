/*
 * Tests the rules of the request layer. A reply to a callback that was unregistered is held and
 * delivered once; successful replies are cached and failures are not; a cache version change or a
 * later start trims the stored cache; and file dates use the local time zone. Recorder only counts
 * the success and failure calls it gets, and each request has its own Recorder, so the counts
 * always belong to one request id.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.rest.requestcache.Base64CacheElementSerializer;
import bml.prods.instasave.rest.requestcache.CacheElement;
import bml.prods.instasave.rest.requestcache.RequestCache;
import bml.prods.instasave.rest.service.RestServiceError;
import bml.prods.instasave.rest.service.RestServiceHelper;

import org.junit.Test;

import java.util.TimeZone;

public class RulesTest extends AppTest {

    /** Counts what a request's callback is told. */
    static class Recorder implements RestServiceHelper.RestServiceHelperCallback {
        /**
         * Counts only. Tests read these fields directly after settling.
         */
        int successes;
        int failures;

        @Override
        public void success(IGResponse igResponse) {
            successes++;
        }

        @Override
        public void failure(RestServiceError restServiceError) {
            failures++;
        }
    }

    @Test
    public void replyToAnUnregisteredCallbackIsHeldAndDeliveredOnceOnReRegistration() {
        RestServiceHelper helper = app.getRestServiceHelper();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder third = new Recorder();
        // Each request returns an id, which is later used to detach and re-attach callbacks.
        int id = helper.getPopularMedia("alice-token", first);
        // Detaching before the reply arrives means the reply, once it comes, reaches no callback:
        // first stays at zero.
        helper.unregisterCallback(id);
        Host.settle();
        assertEquals(0, first.successes);

        // Registering a callback for the held id delivers the reply right away, before any settle.
        // A later registration for the same id gets nothing, so the held reply is handed over only
        // once.
        helper.registerCallback(id, second);
        assertEquals(1, second.successes);
        helper.registerCallback(id, third);
        Host.settle();
        assertEquals(0, third.successes + third.failures);
    }

    @Test
    public void successesAreCachedAndServedWithoutTheServiceFailuresAreNot() {
        RestServiceHelper helper = app.getRestServiceHelper();
        Recorder fetched = new Recorder();
        // With the flag true a repeat of the same call is served from the cache. It returns 0,
        // calls success at once and starts no service. With the flag false a service is started
        // even though a cached reply exists.
        helper.getFeed("alice-token", true, null, null, fetched);
        Host.settle();
        assertEquals(1, fetched.successes);

        Recorder cached = new Recorder();
        assertEquals(0, helper.getFeed("alice-token", true, null, null, cached));
        assertEquals(1, cached.successes);
        assertNull(shadowOf(app).peekNextStartedService());
        helper.getFeed("alice-token", false, null, null, new Recorder());
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.settle();

        Recorder failed = new Recorder();
        // The expired token fails, and the failure is not cached: repeating the call with the flag
        // true still starts a service.
        helper.getUserInfo("expired-token", true, "1", failed);
        Host.settle();
        assertEquals(1, failed.failures);
        helper.getUserInfo("expired-token", true, "1", new Recorder());
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.settle();
    }

    @Test
    public void newCacheVersionClearsEveryEntry() {
        SharedPreferences preferences = app.getSharedPreferences("cache", Context.MODE_PRIVATE);
        // Two entries are written while no lastSerialVersionUID is stored. Building the cache then
        // removes every entry and records CacheElement's current version.
        preferences.edit().putString("users/self/feed?max_id=3", "page").putString("GET_FEEDnullnull", "page").commit();
        new RequestCache(preferences, new Base64CacheElementSerializer());
        assertFalse(preferences.contains("users/self/feed?max_id=3"));
        assertFalse(preferences.contains("GET_FEEDnullnull"));
        assertEquals(CacheElement.serialVersionUID, preferences.getLong("lastSerialVersionUID", 0));
    }

    @Test
    public void laterStartsTrimExpiredAndBrokenEntries() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences("cache", Context.MODE_PRIVATE);
        RequestCache cache = new RequestCache(preferences, new Base64CacheElementSerializer());
        cache.addToCache("GET_FEEDnullnull", new IGResponse());
        // Three kinds of entry: a fresh one added through the cache, a serialized element whose
        // timestamp is exactly CACHE_ENTRY_LIFETIME old, and a value that cannot be deserialized.
        preferences.edit()
                .putString("GET_OWN_MEDIAnullnull", new Base64CacheElementSerializer().serialize(new CacheElement(new IGResponse(),
                        System.currentTimeMillis() - RequestCache.CACHE_ENTRY_LIFETIME)))
                .putString("GET_LIKED_MEDIAnull", "broken").commit();

        // A second construction, with the version already recorded, keeps the fresh entry and
        // drops the expired and unreadable ones.
        cache = new RequestCache(preferences, new Base64CacheElementSerializer());
        assertTrue(cache.hasCacheFor("GET_FEEDnullnull"));
        assertNotNull(cache.getFromCache("GET_FEEDnullnull"));
        assertFalse(cache.hasCacheFor("GET_OWN_MEDIAnullnull"));
        assertFalse(cache.hasCacheFor("GET_LIKED_MEDIAnull"));
    }

    @Test
    public void anOlderCacheEntryThatNoLongerReadsIsAMiss() {
        // A separate cache class stores entries in the "RequestCache" preferences, keyed by URL.
        bml.prods.instasave.instagramapi.RequestCache cache = bml.prods.instasave.instagramapi.RequestCache.getInstance(app);
        // The stored value does not read back as an entry, and hasCacheFor reports a miss for it
        // instead of failing.
        app.getSharedPreferences("RequestCache", Context.MODE_PRIVATE).edit().putString("https://feed", "YnJva2Vu").commit();
        assertFalse(cache.hasCacheFor("https://feed"));
    }

    @Test
    public void fileDatesAreTheInstantInTheLocalZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Instant 0 in GMT+2 is 02:00 local time on the first day, formatted as the date, an
            // underscore, then the time with dashes. The finally block restores the default zone
            // for the other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+2"));
            assertEquals("1970-01-01_02-00-00", Utils.getLocalDateStringFromUTC(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
