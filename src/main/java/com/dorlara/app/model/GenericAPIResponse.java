/*
 * Wraps an API reply as a message plus a string-keyed map of loosely typed values. Its typed
 * accessors return an empty list or null instead of throwing when a key is missing or holds
 * another type.
 */
package com.dorlara.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenericAPIResponse implements Serializable {

    private HashMap<String, Object> data;
    private String message;

    public GenericAPIResponse() {
        data = new HashMap<>();
        message = "";
    }

    /**
     * The type argument is never consulted: any List under the key is returned through an
     * unchecked cast, so a wrong element type surfaces only when an element is used as T.
     */
    public <T> List<T> getArray(String key, Class<T[]> type) {
        Object object = getData().get(key);
        if (object instanceof List)
            return (List) object;
        return new ArrayList<>();
    }

    public HashMap<String, Object> getData() {
        // When data is null, each call returns a new empty map that is not stored, so entries put
        // into it are lost.
        return data == null ? new HashMap<>() : data;
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public <T> T getObject(String key, Class<T> type) {
        Object object = getData().get(key);
        // isInstance is false for null, so a missing key and a value of another type both give
        // null.
        return (type.isInstance(object)) ? type.cast(object) : null;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
