/*
 * Resolves an XML entity to a classpath copy of a DTD when the DTD file name appears in the system
 * ID after its last slash, and otherwise hands the request to an optional parent. resolveEntity
 * takes the system ID from the DTD name to the end and appends it to dtdPath. It opens that path
 * relative to this class and copies the public and system IDs onto the returned InputSource. A
 * failed read is only logged, and then the parent answers, or null when there is none.
 */
package com.melvitix.pe.config;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DtdResolver implements EntityResolver {
  private String dtdName = "notDefined";

  private String dtdPath = "/";

  /**
   * Optional; when null, entities this resolver cannot serve resolve to null.
   */
  private EntityResolver parent;

  /** Logger available to subclasses */
  protected final Log logger = LogFactory.getLog(getClass());

  public DtdResolver(String dtdName, String dtdPath) {
    this.dtdName = dtdName;
    this.dtdPath = dtdPath;
  }

  public void setParent(EntityResolver parent) {
    this.parent = parent;
  }

  /*
   * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
   */
  public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
    logger.debug("Trying to resolve XML entity with public ID [" + publicId + "] and system ID [" + systemId + "]");
    if (systemId != null) {
      logger.debug(new StringBuffer("dtd:").append(systemId.indexOf(dtdName)).append("/").append(
        systemId.lastIndexOf("/")).toString());
    }
    // For "a/b/pe-config.dtd" the name starts at 4, after the last slash at 3, so dtdFile is
    // "pe-config.dtd". "pe-config.dtd/x" fails because the name comes before the slash. A system
    // ID with no slash passes, because lastIndexOf gives -1.
    if (systemId != null && systemId.indexOf(dtdName) > systemId.lastIndexOf("/")) {
      String dtdFile = systemId.substring(systemId.indexOf(dtdName));
      logger.debug("Trying to locate [" + dtdFile + "] under [" + this.dtdPath + "]");
      try {
        // No separator is inserted, so dtdPath must end with "/", e.g. "/com/melvitix/pe/config/" +
        // "pe-config.dtd".
        Resource res = new ClassPathResource(new StringBuffer(String.valueOf(dtdPath)).append(dtdFile).toString(),
          getClass());
        // The opened stream is handed to the parser inside the InputSource rather than read here.
        InputSource source = new InputSource(res.getInputStream());
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        logger.debug("Found beans DTD [" + systemId + "] in classpath");
        return source;
      } catch (IOException ex) {
        // A missing classpath file is not an error here; control falls through to the parent
        // resolver.
        logger.debug("Could not resolve beans DTD [" + systemId + "]: not found in classpath", ex);
      }
    }
    if (parent != null) {
      return parent.resolveEntity(publicId, systemId);
    }
    return null;
  }
}
