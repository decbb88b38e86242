/*
 * Serializable model of one media item as parsed from the API's JSON. Gson fills the fields by
 * name under the underscore naming policy set in RestClient, so createdTime comes from
 * created_time. The type string decides isVideo and isImage.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

public class Media implements Serializable {
    private long createdTime;
    private String type;
    private String id;
    private Caption caption;
    private MediaObjects images;
    private MediaObjects videos;
    private User user;

    public String getType() {
        return type;
    }

    public Caption getCaption() {
        return caption;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public MediaObjects getImages() {
        return images;
    }

    public MediaObjects getVideos() {
        return videos;
    }

    public String getMediaId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    /**
     * Compares exactly with "video"; any other value, including "image", gives false, and type
     * must be non-null.
     */
    public boolean isVideo() {
        return type.equals("video");
    }

    public boolean isImage() {
        return type.equals("image");
    }
}
