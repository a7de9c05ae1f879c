package com.melvitix.pe.transform;

import com.melvitix.pe.core.PeRuntimeException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Same decoding as InnerProperties, but entries are stored swapped so lookups go from value to
 * key.
 */
public class ReverseInnerProperties extends Properties {

  static ResourceLoader rl = new DefaultResourceLoader();

  public ReverseInnerProperties() {
  }

  public ReverseInnerProperties(String location) {
    this(location, rl);
  }

  /**
   * Loads the location through the given loader, e.g. an application context (its
   * resource rules and class loader).
   */
  public ReverseInnerProperties(String location, ResourceLoader loader) {
    try {
      Resource r = loader.getResource(location);
      InputStream in = r.getInputStream();
      try {
        load(in);
      }
      finally {
        in.close();
      }
      System.err.println("using:" + location + " for reverse mapping");
    }
    catch (Exception ex) {
      System.err.println("could not load:" + location + " for reverse mapping: " + ex);
    }
  }

  public ReverseInnerProperties(Properties defaultProperties) {
    super(defaultProperties);
  }

  // keys and values are loaded as ISO-8859-1; re-decode them as UTF-8
  // and store them swapped (value becomes key)
  public Object put(Object key, Object value) {

    try {
      // Keys and values must be Strings; any other type fails this cast.
      String k = (String) key;
      k = new String(k.getBytes("8859_1"), "UTF-8");
      String v = (String) value;
      v = new String(v.getBytes("8859_1"), "UTF-8");
      // Value and key swap places here. When two keys share a value, the later one wins, and the
      // earlier key is returned as the previous value.
      return super.put(v, k);
    }
    catch (UnsupportedEncodingException ex) {
      throw new PeRuntimeException("unsupported_encoding", ex);
    }
  }
}
