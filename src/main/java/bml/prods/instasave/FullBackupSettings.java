/*
 * Holds the full-backup choices set by FragmentPro's spinners, defaulting to own media plus likes
 * with no content filter.
 */
package bml.prods.instasave;

public class FullBackupSettings {

    public static enum Type {
        OWN, LIKES, OWN_AND_LIKES
    };
    
    public static enum ContentFilter {
        DISABLE, PHOTOS_ONLY, VIDEOS_ONLY
    };
    
    public Type type;
    public ContentFilter contentFilter;
    
    public FullBackupSettings() {
        type = Type.OWN_AND_LIKES;
        contentFilter = ContentFilter.DISABLE;
    }
}
