/*
 * Converts cache entries to and from strings; either direction may throw any exception.
 */
package bml.prods.instasave.rest.requestcache;

public interface CacheElementSerializer {
    public String serialize(CacheElement object) throws Exception;

    public CacheElement deserialize(String serializedObject) throws Exception;
}
