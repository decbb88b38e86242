/*
 * Retrofit interface that RestClient turns into asynchronous GET calls against the base URL. Each
 * method passes its result to a Callback instead of returning it. Every call except getMoreMedia
 * sends the access token as a query parameter. List endpoints yield an IGResponse holding a list
 * of Media or User, and getUserInfo yields a single User.
 */
package bml.prods.instasave.rest;

import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface InstagramAPI {
    @GET("/tags/{tag-name}/media/recent")
    void searchMedia(@Query("access_token") String accessToken, @Path("tag-name") String tag,
                     Callback<IGResponse<List<Media>>> callback);

    @GET("/media/popular")
    void getPopularMedia(@Query("access_token") String accessToken, Callback<IGResponse<List<Media>>> callback);

    @GET("/users/search")
    void searchUser(@Query("access_token") String accessToken, @Query("q") String user,
                    Callback<IGResponse<List<User>>> callback);

    @GET("/users/{user-id}")
    void getUserInfo(@Query("access_token") String accessToken, @Path("user-id") String userId,
                     Callback<IGResponse<User>> callback);

    /**
     * minId and maxId bound the page; Retrofit leaves out a query parameter whose value is null,
     * so both may be null.
     */
    @GET("/users/{user-id}/media/recent")
    void getUserRecentMedia(@Query("access_token") String accessToken, @Path("user-id") String userId,
                            @Query("min_id") String minId, @Query("max_id") String max_id,
                            Callback<IGResponse<List<Media>>> callback);

    @GET("/users/self/feed")
    void getFeed(@Query("access_token") String accessToken, @Query("min_id") String minId,
                 @Query("max_id") String max_id, Callback<IGResponse<List<Media>>> callback);

    @GET("/users/self/media/recent")
    void getOwnMedia(@Query("access_token") String accessToken, @Query("min_id") String minId,
                     @Query("max_id") String max_id, Callback<IGResponse<List<Media>>> callback);

    @GET("/users/self/media/liked")
    void getLikedMedia(@Query("access_token") String accessToken, @Query("max_like_id") String max_like_id,
                       Callback<IGResponse<List<Media>>> callback);

    /**
     * path is inserted without URL encoding, so slashes and any query string in it pass through
     * unchanged; no access_token parameter is added here, so any query the endpoint needs must
     * already be in path.
     */
    @GET("/{path}")
    void getMoreMedia(@Path(value = "path", encode = false) String path,
                      Callback<IGResponse<List<Media>>> callback);
}
