/*
 * Holds one parsed media item's kind, id, caption, poster, creation time and media URLs,
 * serializable for caching.
 */
package bml.prods.instasave.instagramapi;

import java.io.Serializable;

public class InstagramObject implements Serializable {
	public static final long serialVersionUID = 2346572609912323782L;

	public static enum ObjectType {
		IMAGE, VIDEO;
	}

	public ObjectType type;
	public String id;
	public String thumbnail;
	public String normalRes;
	public String lowRes;
	public String video;
	public String caption;
	public String poster;
	public long createdTime;

	/**
	 * Clears only the string fields; type and createdTime keep their values.
	 */
	public void reset() {
		id = null;
		caption = null;
		thumbnail = null;
		normalRes = null;
		lowRes = null;
		video = null;
		poster = null;
	}
}
