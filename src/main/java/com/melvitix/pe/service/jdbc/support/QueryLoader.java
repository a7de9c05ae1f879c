/*
 * Provides one shared loader that reads a properties resource at most once per name and returns
 * the same Map on later calls until unload drops that entry. load and unload synchronize on the
 * loader, so two threads loading the same new name read the resource once.
 */
package com.melvitix.pe.service.jdbc.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads SQL statements from properties files and caches the results.
 *
 */
public class QueryLoader {

    
    private final static QueryLoader instance = new QueryLoader();

    private Map cache = new HashMap();

    public static QueryLoader instance() {
        return instance;
    }

    protected QueryLoader() {
        super();
    }

    public synchronized Map load(String resourceName) throws IOException {
        // Callers get the cached map itself, not a copy, so a caller that changes it changes what
        // later callers receive.
        Map queries = (Map) this.cache.get(resourceName);

        if (queries == null) {
            queries = this.loadProperties(resourceName);
            this.cache.put(resourceName, queries);
        }

        return queries;
    }

    private Map loadProperties(String resourceName) throws IOException {
        InputStream in = null;

        Class tmp = queryLoaderClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("com.melvitix.pe.service.jdbc.support.QueryLoader");
            } catch (ClassNotFoundException exception) {
                throw new NoClassDefFoundError(exception.getMessage());
            }
            queryLoaderClass = tmp;
        }

        in = tmp.getResourceAsStream(resourceName);

        if (in == null) {
            throw new IllegalArgumentException(resourceName + " not found.");
        }

        Properties props = new Properties();
        try {
            props.load(in);
        } finally {
            in.close();
        }

        // Copies the entries into a plain HashMap of the string keys and values read from the
        // file.
        return new HashMap(props);
    }

    public synchronized void unload(String resourceName) {
        this.cache.remove(resourceName);
    }

    static Class queryLoaderClass;

}
