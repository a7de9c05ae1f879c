/*
 * Loads a properties resource through a Spring ResourceLoader and stores every entry re-decoded
 * from ISO-8859-1 to UTF-8. Properties.load calls put for each entry, so the put override does the
 * decoding. If the resource is missing or unreadable, the error is printed and the object stays
 * empty.
 */
package com.melvitix.pe.transform;

import com.melvitix.pe.core.PeRuntimeException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class InnerProperties extends Properties {

  /**
   * Shared default loader, used when no loader is passed.
   */
  static ResourceLoader rl = new DefaultResourceLoader();

  public InnerProperties() {
  }

  public InnerProperties(String location) {
    this(location, rl);
  }

  /**
   * Loads the location through the given loader, e.g. an application context (its
   * resource rules and class loader).
   */
  public InnerProperties(String location, ResourceLoader loader) {
    try {
      Resource r = loader.getResource(location);
      InputStream in = r.getInputStream();
      try {
        load(in);
      }
      finally {
        in.close();
      }
      System.err.println("using:" + location + " for mapping");
    }
    catch (Exception ex) {
      // Every failure is swallowed, so callers get an empty instance rather than an exception.
      System.err.println("could not load:" + location + " for mapping: " + ex);
    }
  }

  public InnerProperties(Properties defaultProperties) {
    super(defaultProperties);
  }

  // keys and values are loaded as ISO-8859-1; re-decode them as UTF-8
  public Object put(Object key, Object value) {

    try {
      String k = (String) key;
      // Example: UTF-8 bytes C3 A9 read as the two ISO-8859-1 chars "Ã©" become "é" again.
      k = new String(k.getBytes("8859_1"), "UTF-8");
      String v = (String) value;
      v = new String(v.getBytes("8859_1"), "UTF-8");
      return super.put(k, v);
    }
    catch (UnsupportedEncodingException ex) {
      throw new PeRuntimeException("unsupported_encoding", ex);
    }
  }

}
