/*
 * Sends REST requests to RestService as intents and routes each answer back to the caller's
 * callback by a numeric request id. Each public request method builds an intent. If cache loading
 * is allowed and RequestCache has a hit, it answers at once and returns 0; otherwise it calls
 * startRequest, which assigns an id, records the callback and cache key, and starts the service.
 * Answers arrive through EventBus in onEvent. It calls the registered callback or parks the event
 * until registerCallback is called with that id, stores successful cacheable responses, and
 * reports failures to analytics. A counter of running requests drives a delayed stop of the
 * service once none remain.
 */
package bml.prods.instasave.rest.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.User;
import bml.prods.instasave.rest.RestClient;
import bml.prods.instasave.rest.requestcache.Base64CacheElementSerializer;
import bml.prods.instasave.rest.requestcache.RequestCache;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestServiceHelper {
    private final static String TAG = "RestServiceHelper";
    /**
     * Idle time in milliseconds, 30 000 (30 seconds), before the service is stopped after its last
     * request is answered.
     */
    private final static int STOP_SERVICE_DELAY = 1000 * 30;

    public interface RestServiceHelperCallback<T> {
        void success(IGResponse<T> igResponse);

        void failure(RestServiceError restServiceError);
    }

    private InstaSaveApplication application;
    /**
     * Callbacks waiting for a response, keyed by request id; an entry is removed once it has been
     * answered or unregistered.
     */
    private Map<Integer, RestServiceHelperCallback> registeredCallbacksMap = new HashMap<>();
    /**
     * Responses that arrived while no callback was registered for their id, held until
     * registerCallback picks them up.
     */
    private Map<Integer, RestServiceServiceHelperEvent> responsesFromServiceToDeliver = new HashMap<>();
    /**
     * Cache key for each running request that should be cached; requests started with a null key
     * have no entry, so their responses are never stored.
     */
    private Map<Integer, String> cacheKeys = new HashMap<>();
    private RequestCache requestCache;
    /**
     * Created on the constructing thread, so the delayed stop runs on that thread's looper; it
     * carries nothing but that stop.
     */
    private Handler handler;
    /**
     * Number of requests started and not yet answered; when onEvent brings it to 0 the delayed
     * stop is scheduled.
     */
    private int requestsRunningOnService;
    private int actualRequestId;

    public RestServiceHelper(InstaSaveApplication application) {
        requestCache = new RequestCache(application.getSharedPreferences("RequestCache", Context.MODE_PRIVATE), new Base64CacheElementSerializer());
        this.application = application;
        handler = new Handler();
        requestsRunningOnService = 0;
        actualRequestId = 1;
        // Registration makes EventBus deliver RestServiceServiceHelperEvent posts to onEvent;
        // nothing here unregisters, so the helper stays subscribed for its lifetime.
        EventBus.getDefault().register(this);
    }

    public void clearCache() {
        requestCache.clearCache();
    }

    public void unregisterCallback(int requestId) {
        registeredCallbacksMap.remove(requestId);
    }

    /**
     * Lets a caller that dropped its callback, for example through unregisterCallback, reattach by
     * id: a response that already arrived is delivered at once and discarded, otherwise the
     * callback waits in the map.
     */
    public void registerCallback(int requestId, RestServiceHelperCallback restServiceHelperCallback) {
        if (responsesFromServiceToDeliver.containsKey(requestId)) {
            answerToRequester(restServiceHelperCallback, responsesFromServiceToDeliver.get(requestId));
            responsesFromServiceToDeliver.remove(requestId);
        } else {
            registeredCallbacksMap.put(requestId, restServiceHelperCallback);
        }
    }

    /**
     * Ids start at 1 and increase, so a cache hit's return value of 0 is never a real request's id.
     */
    private int generateRequestId() {
        return actualRequestId++;
    }

    /**
     * Check if an exactly same request is already running on service.
     * Not implemented: always returns false.
     */
    private boolean checkIfRequestAlreadyRunning(Intent intentRequest) {
        return false;
    }

    private void answerToRequester(RestServiceHelperCallback callback, RestServiceServiceHelperEvent event) {
        if (event.isSuccess()) {
            callback.success(event.getIgResponse());
        } else {
            callback.failure(event.getError());
        }
    }

    private Intent prepareRequestIntent(RestService.RequestType requestType, String accessToken) {
        Intent intentRequest = new Intent(application, RestService.class);
        intentRequest.putExtra(RestService.ARG_ACCESS_TOKEN, accessToken);
        intentRequest.putExtra(RestService.ARG_REQUEST_TYPE, requestType.ordinal());
        return intentRequest;
    }

    private int startRequest(Intent intentRequest, String cacheKey, RestServiceHelperCallback callback) {
        int requestId = generateRequestId();

        intentRequest.putExtra(RestService.ARG_REQUEST_ID, requestId);

        registeredCallbacksMap.put(requestId, callback);
        if (cacheKey != null) cacheKeys.put(requestId, cacheKey);
        // Counted before the service starts; onEvent decrements it once per answer.
        requestsRunningOnService++;

        // Cancels a stop still pending from the last idle period. Example: the last answer brings
        // the count to 0 and a stop is posted for 30 s later; a request started 10 s after that
        // removes it, so the service keeps running.
        stopServiceStopTimer();
        application.startService(intentRequest);
        return requestId;
    }

    /**
     * Listen for responses from RestService
     */
    public void onEvent(RestServiceServiceHelperEvent event) {
        int requestId = event.getRequestId();
        // Events with a negative id skip delivery and caching, but still count as one finished
        // request below.
        if (requestId >= 0) {
            if (registeredCallbacksMap.containsKey(requestId)) {
                answerToRequester(registeredCallbacksMap.get(requestId), event);
                registeredCallbacksMap.remove(requestId);
            } else {
                // No callback yet: keep the event so registerCallback can hand it over later.
                responsesFromServiceToDeliver.put(requestId, event);
            }
            // Only a successful response with a recorded cache key is stored; every failure goes
            // to analytics with its error type and message.
            if (event.isSuccess() && cacheKeys.containsKey(requestId))
                requestCache.addToCache(cacheKeys.get(requestId), event.getIgResponse());
            else if (!event.isSuccess())
                application.getAnalytics().reportError(event.getError().getType().toString(), event.getError().getMessage(), "RestServiceHelper");
            // Drops the key whatever the outcome, so the id's entry does not outlive its request.
            cacheKeys.remove(requestId);
        }
        requestsRunningOnService--;
        checkIfShouldStopService();
    }

    private void stopServiceStopTimer() {
        // A null token removes every pending callback on this handler, which only ever holds the
        // delayed stop.
        handler.removeCallbacksAndMessages(null);
    }

    private void checkIfShouldStopService() {
        // Only the answer that brings the count to 0 posts the stop; a later startRequest cancels
        // it.
        if (requestsRunningOnService == 0) {
            //Wait for a while for a new request, before stopping the service
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    application.stopService(new Intent(application, RestService.class));
                }
            }, STOP_SERVICE_DELAY);
        }
    }

    /**
     * On a hit the callback's success runs synchronously, before the public method returns 0.
     */
    private boolean checkCache(String cacheKey, RestServiceHelperCallback callback) {
        IGResponse response = requestCache.getFromCache(cacheKey);
        if (response != null) {
            callback.success(response);
            return true;
        }
        return false;
    }

    public int getPopularMedia(String accessToken, RestServiceHelperCallback<List<Media>> callback) {
        Intent intentRequest = prepareRequestIntent(RestService.RequestType.GET_POPULAR_MEDIA, accessToken);
        // Popular media and both searches pass a null cache key, so their results are never read
        // from or written to the cache.
        return startRequest(intentRequest, null, callback);
    }

    public int searchMedia(String accessToken, String q, RestServiceHelperCallback<List<Media>> callback) {
        Intent intentRequest = prepareRequestIntent(RestService.RequestType.SEARCH_MEDIA, accessToken);
        intentRequest.putExtra(RestService.ARG_SEARCH_QUERY, q);
        return startRequest(intentRequest, null, callback);
    }

    public int getFeed(String accessToken, boolean loadFromCache, String minId, String maxId, RestServiceHelperCallback<List<Media>> callback) {
        // The key joins the request type's string with both ids; a null id is concatenated as the
        // text "null".
        String cacheKey = RestService.RequestType.GET_FEED.toString() + minId + maxId;
        // Example: with loadFromCache true and a response stored under this key, the callback gets
        // it and 0 is returned without starting the service; with false the cache is not read, but
        // the fresh response is still stored under the key.
        if (loadFromCache && checkCache(cacheKey, callback)) return 0;

        Intent intentRequest = prepareRequestIntent(RestService.RequestType.GET_FEED, accessToken);
        intentRequest.putExtra(RestService.ARG_MIN_ID, minId);
        intentRequest.putExtra(RestService.ARG_MAX_ID, maxId);
        return startRequest(intentRequest, cacheKey, callback);
    }

    public int getUserRecentMedia(String accessToken, boolean loadFromCache, String userId, String minId, String maxId, RestServiceHelperCallback<List<Media>> callback) {
        String cacheKey = RestService.RequestType.GET_USER_RECENT_MEDIA.toString() + userId + minId + maxId;
        if (loadFromCache && checkCache(cacheKey, callback)) return 0;

        Intent intentRequest = prepareRequestIntent(RestService.RequestType.GET_USER_RECENT_MEDIA, accessToken);
        intentRequest.putExtra(RestService.ARG_MIN_ID, minId);
        intentRequest.putExtra(RestService.ARG_MAX_ID, maxId);
        intentRequest.putExtra(RestService.ARG_USER_ID, userId);
        return startRequest(intentRequest, cacheKey, callback);
    }

    public int getOwnMedia(String accessToken, boolean loadFromCache, String minId, String maxId, RestServiceHelperCallback<List<Media>> callback) {
        String cacheKey = RestService.RequestType.GET_OWN_MEDIA.toString() + minId + maxId;
        if (loadFromCache && checkCache(cacheKey, callback)) return 0;

        Intent intentRequest = prepareRequestIntent(RestService.RequestType.GET_OWN_MEDIA, accessToken);
        intentRequest.putExtra(RestService.ARG_MIN_ID, minId);
        intentRequest.putExtra(RestService.ARG_MAX_ID, maxId);
        return startRequest(intentRequest, cacheKey, callback);
    }

    public int getLikedMedia(String accessToken, boolean loadFromCache, String maxId, RestServiceHelperCallback<List<Media>> callback) {
        String cacheKey = RestService.RequestType.GET_LIKED_MEDIA.toString() + maxId;
        if (loadFromCache && checkCache(cacheKey, callback)) return 0;

        Intent intentRequest = prepareRequestIntent(RestService.RequestType.GET_LIKED_MEDIA, accessToken);
        intentRequest.putExtra(RestService.ARG_MAX_ID, maxId);
        return startRequest(intentRequest, cacheKey, callback);
    }

    public int getMoreMedia(String accessToken, boolean loadFromCache, String url, RestServiceHelperCallback<List<Media>> callback) {
        // The next-page URL is cut to its path by removing the base URL, and that path serves both
        // as the request argument and as the cache key.
        String path = url.replace(RestClient.getBaseUrl(), "");
        if (loadFromCache && checkCache(path, callback)) return 0;

        Intent intentRequest = prepareRequestIntent(RestService.RequestType.GET_MORE_MEDIA, accessToken);
        intentRequest.putExtra(RestService.ARG_PATH, path);
        return startRequest(intentRequest, path, callback);
    }

    public int getUserInfo(String accessToken, boolean loadFromCache, String userId, RestServiceHelperCallback<User> callback) {
        String cacheKey = RestService.RequestType.GET_USER_INFO.toString() + userId;
        if (loadFromCache && checkCache(cacheKey, callback)) return 0;

        Intent intentRequest = prepareRequestIntent(RestService.RequestType.GET_USER_INFO, accessToken);
        intentRequest.putExtra(RestService.ARG_USER_ID, userId);
        return startRequest(intentRequest, cacheKey, callback);
    }

    public int searchUser(String accessToken, String q, RestServiceHelperCallback<List<User>> callback) {
        Intent intentRequest = prepareRequestIntent(RestService.RequestType.SEARCH_USER, accessToken);
        intentRequest.putExtra(RestService.ARG_SEARCH_QUERY, q);
        return startRequest(intentRequest, null, callback);
    }
}
