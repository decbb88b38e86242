/*
 * Started service that turns one Intent into one Instagram API call and reports the outcome on the
 * default EventBus. onStartCommand checks the request id, the request type ordinal and the access
 * token, then dispatches on RequestType to a helper that reads its own extras and calls
 * InstagramAPI asynchronously. Every path, including each validation failure, ends in
 * sendResponse. That method posts a RestServiceServiceHelperEvent carrying the request id together
 * with either a response or a RestServiceError.
 */
package bml.prods.instasave.rest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.rest.RestClient;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestService extends Service {
    private static final String TAG = "RestService";
    /**
     * Extra keys read from the start Intent; ARG_REQUEST_TYPE holds a RequestType ordinal, not a
     * name.
     */
    public static final String ARG_REQUEST_TYPE = "REQUEST_TYPE";
    public static final String ARG_REQUEST_ID = "ARG_REQUEST_ID";
    public static final String ARG_ACCESS_TOKEN = "ARG_ACCESS_TOKEN";
    public static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
    public static final String ARG_USER_ID = "ARG_USER_ID";
    public static final String ARG_MAX_ID = "ARG_MAX_ID";
    public static final String ARG_MIN_ID = "ARG_MIN_ID";
    public static final String ARG_PATH = "ARG_PATH";
    /**
     * Created in onCreate, so it exists before any onStartCommand runs; it is protected, so a
     * subclass can reach it.
     */
    protected RestClient restClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restClient = new RestClient();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // A null intent carries no request id, so the error goes out with id -1.
        if (intent == null) {
            sendResponse(-1, null, new RestServiceError("NullIntent@RestService"));
        } else {
            Bundle args = intent.getExtras();
            if (args == null) {
                sendResponse(-1, null, new RestServiceError("NoArguments@RestService"));
            } else {
                // The defaults of -1 make a missing type or id fail the range checks below.
                int requestTypeOrdinal = args.getInt(ARG_REQUEST_TYPE, -1);
                int requestId = args.getInt(ARG_REQUEST_ID, -1);
                String accessToken = args.getString(ARG_ACCESS_TOKEN);
                // Checks run in order: id, then type, then token. Only the first failure is
                // reported, and no call is made. A missing id is reported with its value of -1.
                if (requestId < 0) {
                    sendResponse(requestId, null, new RestServiceError("BadRequestId@RestService"));
                } else if (requestTypeOrdinal < 0 || requestTypeOrdinal >= RequestType.values().length) {
                    sendResponse(requestId, null, new RestServiceError("BadRequest@RestService"));
                } else if (accessToken == null || accessToken.length() <= 0) {
                    sendResponse(requestId, null, new RestServiceError("BadAccessToken@RestService"));
                } else {
                    // The ordinal maps by declaration order, so reordering RequestType changes
                    // which call a given number selects.
                    RequestType requestType = RequestType.values()[requestTypeOrdinal];
                    switch (requestType) {
                        case GET_POPULAR_MEDIA:
                            getPopularMedia(requestId, accessToken);
                            break;
                        case SEARCH_MEDIA:
                            searchMedia(requestId, accessToken, args);
                            break;
                        case GET_FEED:
                            getFeed(requestId, accessToken, args);
                            break;
                        case GET_USER_RECENT_MEDIA:
                            getUserRecentMedia(requestId, accessToken, args);
                            break;
                        case GET_OWN_MEDIA:
                            getOwnMedia(requestId, accessToken, args);
                            break;
                        case GET_LIKED_MEDIA:
                            getLikedMedia(requestId, accessToken, args);
                            break;
                        case GET_MORE_MEDIA:
                            // Uses only the path extra; the checked access token is not passed on.
                            getMoreMedia(requestId, args);
                            break;
                        case GET_USER_INFO:
                            getUserInfo(requestId, accessToken, args);
                            break;
                        case SEARCH_USER:
                            searchUser(requestId, accessToken, args);
                            break;
                    }
                }
            }
        }
        // With START_NOT_STICKY, the service is not recreated after being killed unless start
        // requests are still pending.
        return Service.START_NOT_STICKY;
    }

    private void getPopularMedia(int requestId, String accessToken) {
        // The result arrives later through RetrofitCallback, which posts it under this request id.
        restClient.getInstagramAPI().getPopularMedia(accessToken, getRetrofitCallback(requestId));
    }

    private void searchMedia(int requestId, String accessToken, Bundle args) {
        String searchQuery = args.getString(ARG_SEARCH_QUERY);
        // A missing or empty query is rejected locally with BadArguments, without any network
        // call.
        if (searchQuery == null || searchQuery.length() <= 0) {
            sendResponse(requestId, null, new RestServiceError("BadArguments@RestService"));
        } else {
            restClient.getInstagramAPI().searchMedia(accessToken, searchQuery, getRetrofitCallback(requestId));
        }
    }

    private void getFeed(int requestId, String accessToken, Bundle args) {
        String maxId = args.getString(ARG_MAX_ID);
        String minId = args.getString(ARG_MIN_ID);
        // The interface takes minId before maxId; either may be null, and Retrofit then omits that
        // parameter.
        restClient.getInstagramAPI().getFeed(accessToken, minId, maxId, getRetrofitCallback(requestId));
    }

    private void getUserRecentMedia(int requestId, String accessToken, Bundle args) {
        String userId = args.getString(ARG_USER_ID);
        String maxId = args.getString(ARG_MAX_ID);
        String minId = args.getString(ARG_MIN_ID);
        if (userId == null || userId.length() <= 0) {
            sendResponse(requestId, null, new RestServiceError("BadArguments@RestService"));
        } else {
            restClient.getInstagramAPI().getUserRecentMedia(accessToken, userId, minId, maxId, getRetrofitCallback(requestId));
        }
    }

    private void getOwnMedia(int requestId, String accessToken, Bundle args) {
        String maxId = args.getString(ARG_MAX_ID);
        String minId = args.getString(ARG_MIN_ID);
        restClient.getInstagramAPI().getOwnMedia(accessToken, minId, maxId, getRetrofitCallback(requestId));
    }

    private void getLikedMedia(int requestId, String accessToken, Bundle args) {
        String maxId = args.getString(ARG_MAX_ID);
        // ARG_MAX_ID is sent as max_like_id, and ARG_MIN_ID is ignored for this request.
        restClient.getInstagramAPI().getLikedMedia(accessToken, maxId, getRetrofitCallback(requestId));
    }

    private void getMoreMedia(int requestId, Bundle args) {
        String path = args.getString(ARG_PATH);
        if (path == null || path.length() <= 0) {
            sendResponse(requestId, null, new RestServiceError("BadArguments@RestService"));
        } else {
            restClient.getInstagramAPI().getMoreMedia(path, getRetrofitCallback(requestId));
        }
    }

    private void getUserInfo(int requestId, String accessToken, Bundle args) {
        String userId = args.getString(ARG_USER_ID);
        if (userId == null || userId.length() <= 0) {
            sendResponse(requestId, null, new RestServiceError("BadArguments@RestService"));
        } else {
            restClient.getInstagramAPI().getUserInfo(accessToken, userId, getRetrofitCallback(requestId));
        }
    }

    private void searchUser(int requestId, String accessToken, Bundle args) {
        String userName = args.getString(ARG_SEARCH_QUERY);
        if (userName == null || userName.length() <= 0) {
            sendResponse(requestId, null, new RestServiceError("BadArguments@RestService"));
        } else {
            restClient.getInstagramAPI().searchUser(accessToken, userName, getRetrofitCallback(requestId));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Creates a new callback for each request; it is protected, so a subclass can supply its own.
     */
    protected RetrofitCallback getRetrofitCallback(int requestId) {
        return new RetrofitCallback(requestId);
    }

    /**
     * Validation errors are posted synchronously inside onStartCommand, while API results are
     * posted later from RetrofitCallback.
     */
    protected void sendResponse(int requestId, IGResponse response, RestServiceError error) {
        RestServiceServiceHelperEvent serviceHelperEvent = new RestServiceServiceHelperEvent(requestId, response, error);
        EventBus.getDefault().post(serviceHelperEvent);
    }

    /**
     * Senders pass ordinal(), so the order of these constants is part of the request format:
     * GET_POPULAR_MEDIA is 0 and SEARCH_USER is 8.
     */
    public enum RequestType {
        GET_POPULAR_MEDIA,
        SEARCH_MEDIA,
        GET_FEED,
        GET_USER_RECENT_MEDIA,
        GET_OWN_MEDIA,
        GET_LIKED_MEDIA,
        GET_MORE_MEDIA,
        GET_USER_INFO,
        SEARCH_USER
    }

    /**
     * Ties an asynchronous result to the request id it was created with. success posts the parsed
     * response with a null error. failure posts a null response with an error built from the
     * RetrofitError.
     */
    protected class RetrofitCallback<T> implements Callback<IGResponse<T>> {
        private int requestId;

        public RetrofitCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void success(IGResponse<T> response, Response rawResponse) {
            sendResponse(requestId, response, null);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            sendResponse(requestId, null, new RestServiceError(retrofitError));
        }
    }
}
