/*
 * Maps XML packet documents to Java objects. Namespace and schema-location checks decide which
 * attributes and schemas count as built in. getDefaultEncoding reads a document's character
 * encoding from its xsi:schemaLocation pairs. setPropertiesFromElementAttrs then copies element
 * attributes onto a bean, putting that encoding in place of a "gbk" value. resolveTagMapping turns
 * per-namespace "tag:class" lists into lookup tables.
 */
package com.melvitix.pe.transformx.xml;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.springframework.beans.BeanWrapperImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TransformerUtils {

	private TransformerUtils() {
	}

	public static final String ENCODING_ATTRIBUTE = "encoding";
	public static final String XML_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * 定义XmlHandler
	 */
	public static final String HANDLER_MAPPINGS_DIR = "META-INF/";
	public static final String HANDLER_MAPPINGS_NAME = "pe.transformer.handlers";
	public static final String HANDLER_MAPPINGS_LOCATION = HANDLER_MAPPINGS_DIR
			+ HANDLER_MAPPINGS_NAME;
	/**
	 * 定义NamespaceSchema Location映射
	 */
	public static final String SCHEMA_MAPPINGS_DIR = "META-INF/";
	public static final String SCHEMA_MAPPINGS_NAME = "pe.transformer.schemas";
	public static final String SCHEMA_MAPPINGS_LOCATION = SCHEMA_MAPPINGS_DIR
			+ SCHEMA_MAPPINGS_NAME;

	public static final String TAG_MAPPINGS_DIR = "META-INF/";
	public static final String TAG_MAPPINGS_NAME = "pe.transformer.tagmappings";
	public static final String TAG_MAPPINGS_LOCATION = TAG_MAPPINGS_DIR
			+ TAG_MAPPINGS_NAME;

	/**
	 * 定义Element的默认Namespace
	 */
	public static final String DEFAULT_NAMESPACE = "http://www.melvitix.com.cn/pe/transform";
	/**
	 * 定义PackSchema的默认Location
	 */
	public static final String DEFAULT_SCHEMA_LOCATION = "com/melvitix/pe/transformx/xml/packet.xsd";
	/**
	 * 定义各种缺省字符编码的PacketSchema的URI
	 */
	public static final String SCHEMA_GBK = DEFAULT_NAMESPACE + '/' + "packet" + ".xsd";
	public static final String SCHEMA_GB2312 = DEFAULT_NAMESPACE + '/' + "packet2312" + ".xsd";
	public static final String SCHEMA_UTF8 = DEFAULT_NAMESPACE + '/' + "packetutf8" + ".xsd";
	public static final String SCHEMA_935 = DEFAULT_NAMESPACE + '/' + "packet935" + ".xsd";
	public static final String SCHEMA_937 = DEFAULT_NAMESPACE + '/' + "packet937" + ".xsd";
	public static final String SCHEMA_BIG5 = DEFAULT_NAMESPACE + '/' + "packetbig5" + ".xsd";
	public static final String SCHEMA_1388 = DEFAULT_NAMESPACE + '/' + "packet1388" + ".xsd";
	public static final String SCHEMA_GB18030 = DEFAULT_NAMESPACE + '/' + "packet18030" + ".xsd";

	/**
	 * Kept in the same order as FIELD_ENCODINS, so index j of one names the encoding of index j of
	 * the other; reordering either breaks getDefaultEncoding.
	 */
	protected static final String[] SCHEMA_LOCATIONS = { SCHEMA_GBK,
			SCHEMA_GB2312, SCHEMA_BIG5, SCHEMA_UTF8, SCHEMA_935, SCHEMA_937,
			SCHEMA_1388, SCHEMA_GB18030 };

	protected static final String[] FIELD_ENCODINS = { "gbk", "gb2312", "big5",
			"utf-8", "cp935", "cp937", "cp1388", "gb18030" };

	public static boolean isDefaultNamespace(String uri) {
		return (uri == null || uri.length() == 0 || uri
				.equals(DEFAULT_NAMESPACE));
	}

	/**
	 * Null or empty counts as default. So does any of the eight built-in URIs, or any URI under
	 * the default namespace named packet….xsd, such as a third-party "packetiso-8859-1.xsd".
	 */
	public static boolean isDefaultSchemaLocation(String systemId) {

		if (systemId == null || systemId.length() == 0)
			return true;

		for (int i = 0; i < SCHEMA_LOCATIONS.length; i++) {
			if (systemId.equals(SCHEMA_LOCATIONS[i]))
				return true;
		}

		return systemId.startsWith(DEFAULT_NAMESPACE + "/packet")
				&& systemId.endsWith(".xsd");
	}

	/**
	 * True for the namespace-declaration namespace and the schema-instance namespace, so xmlns and
	 * xsi:* attributes are never copied onto beans.
	 */
	public static boolean isXmlns(String uri) {
		return ("http://www.w3.org/2000/xmlns/".equals(uri) || XML_SCHEMA_INSTANCE
				.equals(uri));

	}

	/**
	 * Each attribute is set as a bean property named by its local name through Spring's
	 * BeanWrapperImpl, which throws when the bean has no writable property of that name.
	 */
	public static void setPropertiesFromElementAttrs(Element ele, Object obj,
			String defaultEncoding) {
		NamedNodeMap attrs = ele.getAttributes();
		if (attrs != null && attrs.getLength() > 0) {
			BeanWrapperImpl bean = new BeanWrapperImpl(obj);
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				String uri = attr.getNamespaceURI();
				if (!isXmlns(uri)) {
					String localName = attr.getLocalName();
					String value = attr.getNodeValue();
					// An encoding="gbk" in the default namespace is taken as unset. With
					// defaultEncoding "utf-8" the bean's encoding becomes "utf-8"; other values
					// are left as written.
					if (defaultEncoding != null
							&& isDefaultNamespace(attr.getNamespaceURI())
							&& localName.equals(ENCODING_ATTRIBUTE)
							&& value.equals("gbk")) {
						value = defaultEncoding;
					}
					bean.setPropertyValue(localName, value);
				}
			}
		}
	}

	public static String getDefaultEncoding(Document doc) {
		Element root = doc.getDocumentElement();
		// The DOM returns an empty string when the attribute is absent. Splitting that gives one
		// part, parts.length / 2 is 0, the loop never runs and the method returns null.
		String locationStr = root.getAttributeNS(XML_SCHEMA_INSTANCE,
				"schemaLocation");
		if (locationStr != null) {
			String[] parts = locationStr.split(" ");
			// The attribute holds "namespace location" pairs separated by single spaces. Parts 2i
			// and 2i+1 form pair i, and an odd trailing part is ignored.
			for (int i = 0; i < parts.length / 2; i++) {
				String namespace = parts[2 * i].trim();
				String location = parts[2 * i + 1].trim();
				if (isDefaultNamespace(namespace)) {
					// 内置
					for (int j = 0; j < SCHEMA_LOCATIONS.length; j++) {
						// A built-in schema such as the packetutf8.xsd URI maps straight to its
						// encoding, here "utf-8".
						if (location.equals(SCHEMA_LOCATIONS[j])) {
							return FIELD_ENCODINS[j];
						}
					}
					// 第三方提供的schema定义
					int index = location.lastIndexOf('/');
					if (index > -1)
						location = location.substring(index + 1);
					location = location.toLowerCase();
					if (location.startsWith("packet")
							&& location.endsWith(".xsd")) {
						// Strips the prefix and suffix: "packetiso-8859-1.xsd" yields
						// "iso-8859-1". The name is lowercased first, so "PacketUTF8.XSD" yields
						// "utf8".
						String encoding = location.substring("packet".length(),
								location.length() - ".xsd".length());
						// 先尝试原编码名，不支持时再尝试加cp前缀的编码
						String testStr = "abc";
						try {
							// Encoding a sample string is only a support test. "packet1047.xsd"
							// tries "1047" first, then "cp1047". If both fail, null is returned at
							// once and later pairs are not examined.
							testStr.getBytes(encoding);
							return encoding;
						} catch (UnsupportedEncodingException e) {
							try {
								testStr.getBytes("cp" + encoding);
								return "cp" + encoding;
							} catch (UnsupportedEncodingException ex) {
								return null;
							}
						}

					}
				}
			}
		}
		return null;
	}

	/**
	 * Each property key is a namespace URI and its value is a list like
	 * "order:com.x.Order;item:com.x.Item". The result holds one Properties per URI, even an empty
	 * one when no entry is valid.
	 */
	public static Map<String, Properties>  resolveTagMapping(
			Properties props, Log logger) {
		Map<String, Properties> schemaTagMapping = new HashMap<String,  Properties>();
		Enumeration<?> names = props.propertyNames();
		while (names.hasMoreElements()) {
			String uri = (String) names.nextElement();
			String file = props.getProperty(uri);
			//XMLSchema Type和 JAVA CLASS映射
			String[] keyValues = file.split(";");
			Properties mapping = new Properties();
			for (int i = 0; i < keyValues.length; i++) {
				// Entries without a colon, or with a blank tag or class, are skipped. Anything
				// after a second colon is dropped.
				String[] pair = keyValues[i].split(":");
				if (pair.length > 1) {
					String tagName = pair[0].trim();
					String className = pair[1].trim();
					if (tagName.length() > 0 && className.length() > 0) {
						
						mapping.setProperty(tagName,className);
						if (logger != null && logger.isDebugEnabled()) {
							logger.debug("map tag '" + tagName + "{" + uri
									+ "}' to class: " + className);
						}
					}
				}
			}
			schemaTagMapping.put(uri, mapping);
		}
		return schemaTagMapping;
	}
	
	/**
	 * Gives "localName{namespaceURI}", for example "packet{null}" for an element with no
	 * namespace, and an empty string for a null element.
	 */
	public static String elemrntToString(Element ele){
		StringBuilder sb = new StringBuilder();
		if(ele!=null){
			sb.append(ele.getLocalName());
			sb.append("{");
			sb.append(ele.getNamespaceURI());
			sb.append("}");
		}
		return sb.toString();
		
	}

}
