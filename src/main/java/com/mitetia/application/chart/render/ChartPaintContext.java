package com.mitetia.application.chart.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Every instance shares one static HashMap. A value put through one context is visible through all
 * of them.
 */
public class ChartPaintContext {

    /**
     * Shared by all paint contexts.
     */
    private static Map<String, Object> map = new HashMap<String, Object>();

    /**
     * Gets an object by its key
     *
     * @param key The key used to lookup the object in the context
     * @return The computed object
     */
    public Object getObject(String key) {

        // Gives the same result as get(): null for a missing key.
        Object result = null;

        if (map.containsKey(key) == true) {
            result = map.get(key);
        }

        return result;
    }

    /**
     * Gets an object by its key
     *
     * @param key The key used to lookup the object in the context
     * @return The computed object
     */
    public Object get(String key) {

        return map.get(key);
    }

    /**
     * Sets an object by its key
     *
     * @param key Key used for the object
     * @param value Object to be used to build the context
     */
    public void putObject(String key, Object value) {

        // A null value removes the key. The map therefore never holds null, and a null from get
        // always means the key is absent.
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    /**
     * Sets an object by its key
     *
     * @param key Key used for the object
     * @param value Object to be used to build the context
     */
    public void put(String key, Object value) {

        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    /**
     * Clears the current local data cache
     */
    public void clear() {

        // Empties the map for every context, not only this one.
        map.clear();
    }
}
