/*
 * Fetches Instagram media lists over HTTP, parses the JSON into InstagramObject entries inside a
 * caller-supplied InstagramResponse, and pages through results by following the response's next
 * URL. The public getters build an endpoint URL from the access token in BaseActivity.preferences
 * and pass it to makeRequest, which fills the response in place. Feed, liked, own and follow-up
 * page requests can be read from and written to the shared RequestCache, governed by two flags
 * that both start true; popular and search requests skip the cache. Failures reach callers as the
 * three Instagram exception types.
 */
package bml.prods.instasave.instagramapi;

import android.content.Context;
import android.net.Uri;

import bml.prods.instasave.Analytics;
import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.instagramapi.exceptions.InstagramConnectionException;
import bml.prods.instasave.instagramapi.exceptions.InstagramMalformedResponseException;
import bml.prods.instasave.instagramapi.exceptions.InstagramResponseErrorException;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramWrapper {
	private Context context;
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CALLBACK_URL = "http://instagram.com";
	private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";
	/**
	 * OAuth implicit flow: response_type=token returns the access token on the redirect to
	 * CALLBACK_URL.
	 */
	public static final String AUTH_URL_STRING = AUTH_URL + "?client_id=" + CLIENT_ID + "&redirect_uri=" + CALLBACK_URL
			+ "&response_type=token";

	private static final String FEED_ENDPOINT = "https://api.instagram.com/v1/users/self/feed?access_token=";
	private static final String LIKED_ENDPOINT = "https://api.instagram.com/v1/users/self/media/liked?access_token=";
	private static final String POPULAR_ENDPOINT = "https://api.instagram.com/v1/media/popular?access_token=";
	private static final String OWN_ENDPOINT = "https://api.instagram.com/v1/users/self/media/recent?access_token=";
	/**
	 * getSearch replaces QUERY with the encoded tag.
	 */
	private static final String SEARCH_ENDPOINT = "https://api.instagram.com/v1/tags/QUERY/media/recent?access_token=";

	private static InstagramWrapper instance; // singleton
	private RequestCache requestCache;
	/**
	 * When true, cache-backed getters answer from RequestCache before going to the network.
	 */
	private boolean fetchFromCache;
	/**
	 * When true, each network result from a cache-backed getter is stored under its cache key.
	 */
	private boolean saveToCache;

	private InstagramWrapper(Context context) {
		requestCache = RequestCache.getInstance(context);
		fetchFromCache = true;
		saveToCache = true;

		this.context = context;
	}

	/**
	 * The context passed on the first call is the one kept; later contexts are ignored.
	 */
	public static InstagramWrapper getInstance(Context context) {
		if (instance == null) {
			instance = new InstagramWrapper(context);
		}
		return instance;
	}

	/**
	 * Sends a GET to urlString and adds the parsed items to response.objects without clearing it,
	 * so repeated calls on one response accumulate pages, while response.next is overwritten each
	 * time.
	 */
	private void makeRequest(String urlString, InstagramResponse response) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {
		// create URL object
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Tracker tracker = Analytics.getGaTracker(context);
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription(
					"MalformedURLException@InstagramWrapper.makeRequest: " + urlString).setFatal(false).build());
			// A bad URL is reported to analytics and the response is left untouched instead of
			// throwing.
			return;
		}

		// open connection
		HttpURLConnection urlConnection = null;
		int status = -1;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			// getResponseCode performs the request; any failure here becomes a connection
			// exception.
			status = urlConnection.getResponseCode();
		} catch (Exception e) {
			throw new InstagramConnectionException();
		}

		InputStream is = null;
		try {
			// Status 400 and above reads the error stream, which may be null; streamToString turns
			// a null stream into an empty string.
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				is = urlConnection.getErrorStream();
			} else {
				is = urlConnection.getInputStream();
			}
		} catch (IOException e) {
			throw new InstagramConnectionException();
		}

		// retrieve string response from InputStream
		String responseString = null;
		try {
			responseString = streamToString(is);
		} catch (IOException e) {
			throw new InstagramConnectionException();
		}

		JSONObject json = null;
		JSONArray dataArray = null;
		JSONObject meta = null;
		// Defaults to 200 so a body without meta.code counts as success.
		int code = HttpURLConnection.HTTP_OK;
		String error_type = "";
		String error_message = "";
		JSONObject pagination = null;
		// A top-level value that is not an object fails the cast and is reported, like unparsable
		// JSON, as a malformed response.
		try {
			// create JSON object
			json = (JSONObject) new JSONTokener(responseString).nextValue();

			// extract appropriate response attributes
			if (json.has("meta")) {
				meta = json.getJSONObject("meta");
				if (meta.has("code")) {
					code = meta.getInt("code");
					// Any meta code other than 200 throws with whatever error_type and
					// error_message exist, empty otherwise; this exception isn't caught below, so
					// it reaches the caller.
					if (code != HttpURLConnection.HTTP_OK) {
						if (meta.has("error_type")) {
							error_type = meta.getString("error_type");
						}
						if (meta.has("error_message")) {
							error_message = meta.getString("error_message");
						}
						throw new InstagramResponseErrorException(code, error_type, error_message);
					}
				}
			}
			// next is cleared when pagination or next_url is missing, which is what ends the
			// getMore loops.
			if (json.has("pagination")) {
				pagination = json.getJSONObject("pagination");
				if (pagination.has("next_url")) {
					response.next = pagination.getString("next_url");
				} else {
					response.next = null;
				}
			} else {
				response.next = null;
			}
			if (json.has("data")) {
				dataArray = json.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					InstagramObject io = new InstagramObject();
					// The object is listed before its fields are filled, so a parse failure
					// partway through leaves a partly filled entry in the list.
					response.objects.add(io);
					JSONObject data = dataArray.getJSONObject(i);
					// Any type other than image is treated as video, which then also requires a
					// videos object.
					if (data.getString("type").equals("image")) {
						io.type = InstagramObject.ObjectType.IMAGE;
					} else {
						io.type = InstagramObject.ObjectType.VIDEO;
					}
					io.id = data.getString("id");
					// A caption reading as the text null gets a fixed placeholder; otherwise the
					// caption object's text field is used.
					if (!data.getString("caption").equals("null")) {
						io.caption = data.getJSONObject("caption").getString("text");
					} else {
						io.caption = "This picture has no caption";
					}
					io.createdTime = data.getLong("created_time");
					io.poster = data.getJSONObject("user").getString("username");
					JSONObject images = data.getJSONObject("images");
					io.lowRes = images.getJSONObject("low_resolution").getString("url");
					io.normalRes = images.getJSONObject("standard_resolution").getString("url");
					io.thumbnail = images.getJSONObject("thumbnail").getString("url");
					if (io.type.equals(InstagramObject.ObjectType.VIDEO)) {
						JSONObject videos = data.getJSONObject("videos");
						io.video = videos.getJSONObject("standard_resolution").getString("url");
					}
				}
			}
		} catch (JSONException e) {
			throw new InstagramMalformedResponseException();
		} catch (ClassCastException e) {
			throw new InstagramMalformedResponseException();
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 2048-char chunks and closes it even when a read fails; a
	 * null stream yields an empty string.
	 */
	public static String streamToString(InputStream is) throws IOException {
		String str = "";

		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[2048];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			str = writer.toString();
		}

		return str;
	}

	/**
	 * Loads the first liked page, limited to a timestamp range only when both min and max are
	 * given, then follows next until it is null so every page lands in one response.
	 */
	public void getAllLiked(InstagramResponse response, String min, String max) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {

		String url = LIKED_ENDPOINT + BaseActivity.preferences.getString("accessToken", null);
		if (min != null && max != null) {
			url += "&min_timestamp=" + min + "&max_timestamp=" + max;
		}
		makeRequest(url, response);
		// A network page appends to the list, while a cache hit replaces the whole list with the
		// cached one.
		while (getMore(response))
			;
	}

	/**
	 * Same paging as getAllLiked, for the user's own media.
	 */
	public void getAllOwn(InstagramResponse response, String min, String max) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {

		String url = OWN_ENDPOINT + BaseActivity.preferences.getString("accessToken", "");
		if (min != null && max != null) {
			url += "&min_timestamp=" + min + "&max_timestamp=" + max;
		}
		makeRequest(url, response);
		while (getMore(response))
			;
	}

	/**
	 * The cache key is the endpoint without the access token, so a cached feed is returned
	 * whatever token is stored now.
	 */
	public void getFeed(InstagramResponse response) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {
		if (fetchFromCache && requestCache.hasCacheFor(FEED_ENDPOINT)) {
			// clone swaps the response's items for the cached ones instead of adding to them.
			response.clone(requestCache.getCachedResponse(FEED_ENDPOINT));
		} else {
			makeRequest(FEED_ENDPOINT + BaseActivity.preferences.getString("accessToken", ""), response);
			if (saveToCache) {
				requestCache.addToCache(FEED_ENDPOINT, response);
			}
		}
	}

	public void getLiked(InstagramResponse response) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {
		if (fetchFromCache && requestCache.hasCacheFor(LIKED_ENDPOINT)) {
			response.clone(requestCache.getCachedResponse(LIKED_ENDPOINT));
		} else {
			makeRequest(LIKED_ENDPOINT + BaseActivity.preferences.getString("accessToken", ""), response);
			if (saveToCache) {
				requestCache.addToCache(LIKED_ENDPOINT, response);
			}
		}
	}

	/**
	 * Follows response.next once and returns true, or returns false when there is no next page;
	 * the full next URL is the cache key.
	 */
	public boolean getMore(InstagramResponse response) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {
		String url = response.next;
		if (response.next != null) {
			if (fetchFromCache && requestCache.hasCacheFor(url)) {
				response.clone(requestCache.getCachedResponse(url));
			} else {
				makeRequest(url, response);
				if (saveToCache) {
					// Stores everything accumulated in response so far, not just this page, so a
					// later hit on this URL restores the earlier items too.
					requestCache.addToCache(url, response);
				}
			}
			return true;
		}
		return false;
	}

	public void getOwn(InstagramResponse response) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {
		if (fetchFromCache && requestCache.hasCacheFor(OWN_ENDPOINT)) {
			response.clone(requestCache.getCachedResponse(OWN_ENDPOINT));
		} else {
			makeRequest(OWN_ENDPOINT + BaseActivity.preferences.getString("accessToken", ""), response);
			if (saveToCache) {
				requestCache.addToCache(OWN_ENDPOINT, response);
			}
		}
	}

	/**
	 * Uncached: each call goes to the network and appends to response.
	 */
	public void getPopular(InstagramResponse response) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {
		makeRequest(POPULAR_ENDPOINT + BaseActivity.preferences.getString("accessToken", ""), response);
	}

	/**
	 * Builds the tag URL by substituting QUERY before appending the token; results aren't cached.
	 */
	public void getSearch(InstagramResponse response, String query) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException {
		String access_token = BaseActivity.preferences.getString("accessToken", "");
		// the tag is encoded so it stays a single path segment
		makeRequest(SEARCH_ENDPOINT.replace("QUERY", Uri.encode(query)) + access_token, response);
	}

	/**
	 * The wrapper is shared, so this setting holds for every later call until it is changed again.
	 */
	public void setFetchFromCache(boolean fetchFromCache) {
		this.fetchFromCache = fetchFromCache;
	}

	public void setSaveToCache(boolean saveToCache) {
		this.saveToCache = saveToCache;
	}
}
