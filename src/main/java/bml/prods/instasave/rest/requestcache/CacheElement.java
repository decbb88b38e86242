/*
 * Serializable cache entry pairing an API response with the time, in milliseconds, at which it was
 * stored.
 */
package bml.prods.instasave.rest.requestcache;

import bml.prods.instasave.model.IGResponse;

import java.io.Serializable;

public class CacheElement implements Serializable {
    /**
     * RequestCache compares this with its stored value; raising it clears the cached strings on
     * the next construction.
     */
    public static final long serialVersionUID = 2346572609912323786L;

    public IGResponse data;
    public long time;

    public CacheElement(IGResponse data, long time) {
        this.data = data;
        this.time = time;
    }
}
