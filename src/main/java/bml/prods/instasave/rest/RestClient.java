/*
 * Builds the Retrofit client that RestService uses, and holds the pieces of the OAuth
 * authorization URL. The constructor configures Gson, points the adapter at getBaseUrl and creates
 * the InstagramAPI proxy once. getInstagramAPI then hands out that same proxy.
 */
package bml.prods.instasave.rest;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RestClient {
    public static final String CALLBACK_URL = "http://instagram.com";
    private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Authorization URL that asks for the token response type, with CALLBACK_URL as the redirect
     * target.
     */
    public static final String AUTH_URL_STRING = AUTH_URL + "?client_id=" + CLIENT_ID +
            "&redirect_uri=" + CALLBACK_URL + "&response_type=token";
    public static final String BASE_URL = "https://api.instagram.com/v1/";
    /**
     * The system property that points the app at another server of the same API.
     */
    public static final String BASE_URL_PROPERTY = "instasave.api.url";

    private InstagramAPI instagramAPI;

    public RestClient() {
        // Maps snake_case JSON names to camelCase fields, so created_time fills createdTime and
        // standard_resolution fills standardResolution.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        // Logging is off, and the endpoint is read once here, so a later change to the property
        // does not affect this client.
        RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(getBaseUrl()).setConverter(new GsonConverter(gson)).build();
        instagramAPI = restAdapter.create(InstagramAPI.class);
    }

    /**
     * The API base URL: the BASE_URL_PROPERTY setting, else BASE_URL.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, BASE_URL);
    }

    public InstagramAPI getInstagramAPI() {
        return instagramAPI;
    }
}
