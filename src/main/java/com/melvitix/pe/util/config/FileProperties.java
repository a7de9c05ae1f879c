package com.melvitix.pe.util.config;

import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class FileProperties extends Properties{
  static ResourceLoader resourceLoader;

  static{
    resourceLoader = new DefaultResourceLoader();
  }

  public FileProperties() {
    super();
  }

  /**
   * The name is resolved by Spring's resource loader, so "classpath:" and URL forms work. A load
   * failure is only printed, leaving the properties empty.
   */
  public FileProperties( String filename) {
    super();
    try{
      Resource res = resourceLoader.getResource(filename);
      InputStream in = res.getInputStream();
      try{
        load( in);
      }finally{
        in.close();
      }
    }catch( Exception e){
      System.err.println( "Exception in FileProperties(String): " + e.toString() +
                          " for filename=" + filename);
    }
  }

  public FileProperties( Properties defaults) {
    super( defaults);
  }
}
