package bml.prods.instasave.model;

import java.io.Serializable;

/**
 * One size variant of an image or video, mapped from "url".
 */
public class MediaObject implements Serializable {
    private String url;

    public String getUrl() {
        return url;
    }
}
