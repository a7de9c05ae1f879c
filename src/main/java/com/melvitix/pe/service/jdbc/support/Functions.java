/*
 * Keeps a registry of value generators under names that begin with '$', matched without regard to
 * case, and preloads four of them. Three return the current date, time or timestamp as java.sql
 * values, and the fourth turns its input map into XML. StatementDelegate looks up placeholder
 * defaults here and runs the function it finds when it builds statement parameters.
 */
package com.melvitix.pe.service.jdbc.support;

import com.melvitix.pe.xmls.Convertor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Functions {

    final char prefix = '$';
    /**
     * Keys are stored lowercased, so find("$DATE") and find("$date") reach the same entry.
     */
    final Map functions = new CaseInsensitiveHashMap();

    public Functions() {
        register("$date", new Date());
        register("$time", new Time());
        register("$datetime", new Timestamp());
        register("$xml", new Xml());
    }

    public Function find(String key) {
        return (Function) functions.get(key);
    }

    /**
     * Rejects a null name, an empty name or a name without the leading '$'. A later registration
     * under the same name, in any case, replaces the earlier one.
     */
    public void register(String name, Function fun) {
        if (name == null || name.length() == 0 || name.charAt(0) != prefix) {
            throw new IllegalArgumentException("function name must start with " + prefix + ".");
        }
        functions.put(name, fun);
    }

    class Date implements Function {

        public Object calc(Map data) {
            return new java.sql.Date(System.currentTimeMillis());
        }

        public boolean keepDataUnchanged() {
            return true;
        }
    }

    class Time implements Function {

        public Object calc(Map data) {
            return new java.sql.Time(System.currentTimeMillis());
        }

        public boolean keepDataUnchanged() {
            return true;
        }
    }

    class Timestamp implements Function {

        public Object calc(Map data) {
            return new java.sql.Timestamp(System.currentTimeMillis());
        }

        public boolean keepDataUnchanged() {
            return true;
        }
    }

    class Xml implements Function {

        public Object calc(Map data) {
            return Convertor.toXML(data);
        }

        /**
         * Returning false makes StatementDelegate pass only the parameters that no named
         * placeholder consumed, instead of a copy of the full map.
         */
        public boolean keepDataUnchanged() {
            return false;
        }
    }

    /**
     * Every key goes through toString().toLowerCase(), so a null key throws NullPointerException.
     * putAll goes through put, so copied keys are lowercased too.
     */
    private class CaseInsensitiveHashMap extends HashMap {

        CaseInsensitiveHashMap() {
            super();
        }

        public boolean containsKey(Object key) {
            return super.containsKey(key.toString().toLowerCase());
        }

        public Object get(Object key) {
            return super.get(key.toString().toLowerCase());
        }

        public Object put(Object key, Object value) {
            return super.put(key.toString().toLowerCase(), value);
        }

        public void putAll(Map m) {
            for (Iterator i = m.keySet().iterator(); i.hasNext(); ) {
                Object k = i.next();
                put(k, m.get(k));
            }
        }

        public Object remove(Object key) {
            return super.remove(key.toString().toLowerCase());
        }
    }

}
