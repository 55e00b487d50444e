// Stand-in for the host server's key/object store API (registered as "UserStorageAPI").
package com.adventnet.nms.store;

public interface UserStorageAPI {

    /** The object stored under key in category, or null. */
    Object getObject(String key, String category);

    void deleteObject(Object object, String key);
}
