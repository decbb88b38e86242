/*
 * Turns a CacheElement into text using Java serialization followed by Base64, so it can be stored
 * as a string, and reverses that on read. The element and everything it references must be
 * Serializable.
 */
package bml.prods.instasave.rest.requestcache;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Base64CacheElementSerializer implements CacheElementSerializer {
    @Override
    public String serialize(CacheElement object) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        // Closing flushes the stream's buffered bytes before the array is taken; reading the array
        // earlier could give truncated data.
        objectOutputStream.close();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public CacheElement deserialize(String serializedObject) throws Exception {
        byte[] data = Base64.decode(serializedObject, Base64.DEFAULT);
        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
        Object object = objectInputStream.readObject();
        objectInputStream.close();
        // Any object that is not a CacheElement ends in a ClassCastException, which reaches the
        // caller like the I/O errors.
        return (CacheElement) object;
    }
}
