/*
 * Groups the three renditions of one image or video, each a MediaObject filled by Gson from fields
 * such as low_resolution.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

public class MediaObjects implements Serializable {
    private MediaObject lowResolution;
    private MediaObject standardResolution;
    private MediaObject thumbnail;

    public MediaObject getThumbnail() {
        return thumbnail;
    }

    public MediaObject getLowResolution() {
        return lowResolution;
    }

    public MediaObject getStandardResolution() {
        return standardResolution;
    }
}
