/*
 * Collects parsed media items plus the next-page URL; append merges a later page, clone replaces
 * the contents, and reset empties both.
 */
package bml.prods.instasave.instagramapi;

import java.io.Serializable;
import java.util.LinkedList;

public class InstagramResponse implements Serializable {
	private static final long serialVersionUID = 1420672602345434060L;

	public String next;
	public LinkedList objects; // object type: InstagramObject

	public InstagramResponse() {
		objects = new LinkedList();
	}

	public void append(InstagramResponse completeResponse) {
		next = completeResponse.next;
		objects.addAll(completeResponse.objects);
	}

	/**
	 * Copies the elements into this object's own list rather than sharing the source list, so
	 * later appends leave the source unchanged.
	 */
	public void clone(InstagramResponse patchedResponse) {
		next = patchedResponse.next;
		objects.clear();
		objects.addAll(patchedResponse.objects);
	}

	public void reset() {
		next = null;
		objects.clear();
	}
}
